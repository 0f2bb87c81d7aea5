/*
 * Manages download entries in two lists, downloading and downloaded, backed by the
 * AppDownloadDBModel table, and lets one entry run at a time. An entry counts as running when its
 * state is APP_RUNNING_DOWN. checkDownload starts the first waiting entry in list order whenever
 * none runs. addDownload, stopDownload, deleteDownloading and the handler's messages each end in
 * checkDownload, which moves the queue forward.
 */
package com.obtenia.appspeed.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.obtenia.appspeed.BaseApplication;
import com.obtenia.appspeed.data.AppDownloadData;
import com.obtenia.base.BaseModel;
import com.obtenia.base.utils.Config;
import com.obtenia.base.utils.FileUtils;
import com.obtenia.base.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AppDownloadListModel extends BaseModel
{
	public List<AppDownloadData> downloading = new ArrayList<AppDownloadData>();
	public List<AppDownloadData> downloaded = new ArrayList<AppDownloadData>();
	/**
	 * Scratch list of dids whose finished apk is gone; initData fills it, deletes their rows, then
	 * empties it.
	 */
	public List<String> delete = new ArrayList<String>();
	
	public boolean isDownloading(String did)
	{
		boolean result = false;
		for(int i=0;i<downloading.size();i++)
		{
			AppDownloadData dd = downloading.get(i);
			if(did.equals(dd.did))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public boolean isDownloaded(String did)
	{
		// A download counts as finished when an apk named after its did exists in the download
		// folder on the SD card path, whatever the lists hold.
		return FileUtils.fileIsExists(Utils.getSDCardPath() + Config.downloadFile + did + ".apk");
	}
	
	public int addDownload(Context context, String url, String name, long size, String icon, String did)
	{
		int result = AppDownloadDBModel.ADD_DOWNLOAD_SUCC;
		
		try{
			// An entry already in downloading, or whose apk file exists, is not added again and
			// gets ADD_DOWNLOAD_ED.
			if(!isDownloading(did)&&!isDownloaded(did))
			{
				AppDownloadDBModel db = new AppDownloadDBModel(context);
				// The row is written with state "0", which initData later reads back as
				// unfinished.
				db.insert(url, did, "0", icon, Utils.getSDCardPath() + Config.downloadFile + did + ".apk", Long.toString(size), name);
				db.close();
				
				AppDownloadData dd = new AppDownloadData();
				dd.id = -1;
				dd.name = name;
				dd.downloadUrl = url;
				dd.did = did;
				dd.iconpath = icon;
				dd.savepath = Utils.getSDCardPath() + Config.downloadFile + did + ".apk";
				dd.filesize = size;
				dd.dfilesize = 0;
				dd.state = Config.APP_WAITING_DOWN;
				downloading.add(dd);
				// checkDownload starts this entry at once only if nothing runs and no earlier
				// entry is waiting.
				checkDownload(context);
			}
			else
			{
				result = AppDownloadDBModel.ADD_DOWNLOAD_ED;
			}
		}
		catch (Exception e)
		{
			// Any exception gives ADD_DOWNLOAD_ERROR, even one thrown after the row was already
			// written.
			e.printStackTrace();
			result = AppDownloadDBModel.ADD_DOWNLOAD_ERROR;
		}
		
		return result;
	}
	
	public void initData(Context context)
	{
		AppDownloadDBModel db = new AppDownloadDBModel(context);
		Cursor myCursor = db.select();
		if(myCursor != null)
		{
		    if (myCursor.moveToFirst())
		    {
		        do 
		        {
		        	// Columns are read by position following AppDownloadDBModel.onCreate: 0 id, 1
		        	// url, 2 did, 3 state, 4 icon, 5 savepath, 6 filesize, 7 dfilesize, 8 name.
		        	String state = myCursor.getString(3);
		        	AppDownloadData dd = new AppDownloadData();
					dd.id = myCursor.getInt(0);
					dd.downloadUrl = myCursor.getString(1);
					dd.did = myCursor.getString(2);
					dd.iconpath = myCursor.getString(4);
					dd.savepath = myCursor.getString(5);
					// Sizes are stored as text; a non-numeric value throws NumberFormatException
					// out of initData.
					dd.filesize = Long.parseLong(myCursor.getString(6));
					dd.dfilesize = Long.parseLong(myCursor.getString(7));
					dd.name = myCursor.getString(8);
					
					// A finished record is kept only while its apk exists; otherwise its did is
					// queued for row removal.
					if(state.equals("1"))
					{
						if(FileUtils.fileIsExists(Utils.getSDCardPath() + Config.downloadFile + dd.did + ".apk"))
						{
							downloaded.add(dd);
							dd.state = Config.APP_SUC_DOWN;
						}
						else
						{
							delete.add(dd.did);	
						}
					}
					else	
					{
						// Unfinished records come back paused, not waiting, so none restart
						// on their own.
						downloading.add(dd);
						dd.state = Config.APP_PAUSE_DOWN;
					}
		        } 
		        while (myCursor.moveToNext());
		    }
		    
		    myCursor.close();
		}
		db.close();
		
		AppDownloadDBModel deldb = new AppDownloadDBModel(context);
		for(int i=0;i<delete.size();i++)
		{
			String did = delete.get(i);
			deldb.delete(did);
		}
		deldb.close();
		
		delete.clear();
	}
	
	public void startDownload(final AppDownloadData download, final Context context)
	{
		// Only one download may run. Otherwise the entry goes back to waiting, and
		// checkDownload starts it later.
		if(!isRunning())
		{
			// The start report is sent once per entry, not on every resume.
			if(!download.isStart)
			{
				download.isStart = true;
				new Thread()
				{
					public void run()
					{
						OptModel oModel = new OptModel();
						oModel.requestDownloadState(Config.APP_STATE_DOWN_START, download.did);
					}
				}.start();
			}
			
			// Each start creates a new thread. The running state makes isRunning block any second start.
			download.dThread = new AppDownloadThread(mHandler, download, context);
			download.state = Config.APP_RUNNING_DOWN;
			download.dThread.start();
		}
		else
		{
			download.state = Config.APP_WAITING_DOWN;
		}
	}
	
	public void stopDownload(AppDownloadData download, Context context)
	{
		// With the state set to paused first, the checkDownload below sees this entry as neither
		// running nor waiting, so another waiting entry can start.
		download.state = Config.APP_PAUSE_DOWN;
		AppDownloadThread thread = download.dThread;
		download.dThread = null;
		if(thread != null)
		{
			thread.optDownload(Config.APP_PAUSE_DOWN);
		}
	
		checkDownload(context);
	}
	
	public void deleteDownloading(final AppDownloadData download, Context context)
	{
		download.state = Config.APP_DELETE_DOWN;
		AppDownloadThread thread = download.dThread;
		download.dThread = null;
		// With a live thread, cleanup is left to it through optDownload(APP_DELETE_DOWN). Otherwise the row, the
		// partial .tmp file, the icon and the apk are removed here.
		if(thread != null)
		{
			thread.optDownload(Config.APP_DELETE_DOWN);
		}
		else
		{
			AppDownloadDBModel db = new AppDownloadDBModel(context);
			db.delete(download.did);
			db.close();
			
			FileUtils.delFile(download.savepath + ".tmp");
			FileUtils.delFile(download.iconpath);
			FileUtils.delFile(download.savepath);
		}
		
		// The delete report is sent on a background thread whether or not a download thread was
		// live.
		new Thread()
		{
			public void run()
			{
				OptModel oModel = new OptModel();
				oModel.requestDownloadState(Config.APP_STATE_DOWN_DEL, download.did);
			}
		}.start();
		
		// Removed before checkDownload, so this entry cannot be picked again.
		downloading.remove(download);
		checkDownload(context);
	}
	
	public void deleteDownloaded(AppDownloadData download, Context context)
	{
		// Removes the apk, icon and row, then the entry, from downloaded only; no report is sent.
		FileUtils.delFile(download.savepath);
		FileUtils.delFile(download.iconpath);
		
		AppDownloadDBModel db = new AppDownloadDBModel(context);
		db.delete(download.did);
		db.close();
		
		downloaded.remove(download);
	}
	
	public void checkDownload(Context context)
	{
		if(!isRunning())
		{
			// Scans in list order, so earlier entries start first: with waiting A then B, A starts
			// and B waits until A is paused, removed, fails or finishes.
			for(int i=0;i<downloading.size();i++)
			{
				AppDownloadData dd = downloading.get(i);
				if(dd.state == Config.APP_WAITING_DOWN)
				{
					startDownload(dd, context);
					break;
				}
			}	
		}
	}
	
	/**
	 * True while any entry in downloading has APP_RUNNING_DOWN; entries in downloaded are not
	 * checked.
	 */
	public boolean isRunning()
	{
		boolean result = false;
		for(int i=0;i<downloading.size();i++)
		{
			AppDownloadData dd = downloading.get(i);
			if(dd.state == Config.APP_RUNNING_DOWN)
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/*新建消息接收器*/
	Handler mHandler = new Handler()
	{
		/*重载消息接收处理方法*/
		@Override
		public void handleMessage(Message msg)
		{
			// APP_SUC_DOWN moves the first finished entry to downloaded and reports it; APP_ERR_DOWN
			// only checks the queue.
			if(msg.what == Config.APP_SUC_DOWN)
			{
				// Each message moves at most one entry, the first in downloading whose state is
				// APP_SUC_DOWN.
				for(int i=0;i<downloading.size();i++)
				{
					final AppDownloadData dd = downloading.get(i);
					if(dd.state == Config.APP_SUC_DOWN)
					{
						downloaded.add(dd);
						downloading.remove(dd);
						
						new Thread()
						{
							public void run()
							{
								OptModel oModel = new OptModel();
								oModel.requestDownloadState(Config.APP_STATE_DOWN_SUCC, dd.did);
							}
						}.start();
						
						break;
					}
				}
				
				checkDownload(BaseApplication.getInstance());
			}
			else if(msg.what == Config.APP_ERR_DOWN)
			{
				checkDownload(BaseApplication.getInstance());
			}
		}
	};
}
