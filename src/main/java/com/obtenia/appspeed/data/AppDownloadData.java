package com.obtenia.appspeed.data;

import android.graphics.Bitmap;

import com.obtenia.appspeed.model.AppDownloadThread;
import com.obtenia.base.BaseData;
import com.obtenia.base.utils.Config;

/**
 * One download entry; its state is one of Config's APP_*_DOWN codes.
 */
public class AppDownloadData extends BaseData
{
	public String savepath = "";
	public String did = "";
	public String iconpath = "";
	/**
	 * A new entry starts waiting, so checkDownload starts it when nothing else runs.
	 */
	public int state = Config.APP_WAITING_DOWN;
	public long filesize = 0;
	public long dfilesize = 0;
	public String downloadUrl = "";
	public Bitmap bmp = null;
	public AppDownloadThread dThread = null;
	public boolean isStart = false;
}
