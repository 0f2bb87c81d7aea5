package com.obtenia.appspeed.data;

import android.graphics.Bitmap;

import com.obtenia.appspeed.model.AppDownloadThread;
import com.obtenia.base.BaseData;

/**
 * One download entry. State 5 is waiting, 3 running, 2 stopped, 4 being deleted, and 1 finished.
 */
public class AppDownloadData extends BaseData
{
	public String savepath = "";
	public String did = "";
	public String iconpath = "";
	/**
	 * A new entry starts at 5, so checkDownlaod treats it as waiting to start.
	 */
	public int state = 5;
	public long filesize = 0;
	public long dfilesize = 0;
	public String downloadUrl = "";
	public Bitmap bmp = null;
	public AppDownloadThread dThread = null;
	public boolean isStart = false;
}
