/*
 * Downloads one app file into a ".tmp" file next to its save path. It resumes from the byte count
 * kept in the AppDownloadData record and renames the file to the save path once the stream ends
 * uninterrupted. run() saves the running size to AppDownloadDBModel after every chunk and posts
 * progress, success or error codes to the Handler. Another thread steers it through optDownload(),
 * which changes optType; run() checks that field between chunks, so a pause keeps the partial file
 * and saved size while a delete removes the record and files.
 */
package com.obtenia.appspeed.model;

import android.content.Context;
import android.os.Handler;

import com.obtenia.appspeed.data.AppDownloadData;
import com.obtenia.jgservice.utils.CustomerHttpClient;
import com.obtenia.base.utils.Config;
import com.obtenia.base.utils.FileUtils;
import com.obtenia.base.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 文件下载线程
 * 
 */
public class AppDownloadThread extends Thread {

	/**
	 * Progress target; pause and delete set it to null, after which no further messages are
	 * posted.
	 */
	private Handler mHandler = null;
	private Context context = null;
	private AppDownloadData download = null;
	/**
	 * Written by optDownload() from another thread and read by run() before each chunk is written.
	 */
	private int optType = 0;

	public AppDownloadThread(Handler handler, AppDownloadData dd, Context context) {
		mHandler = handler;
		download = dd;
		this.context = context;
	}

	/**
	 * Sets optType, which run() checks before writing each chunk. Pause and delete also drop the
	 * handler and the record link, so no further progress messages are sent.
	 */
	public void optDownload(int type) {
		try {
			optType = type;
			switch (type) {
			case Config.APP_PAUSE_DOWN:
				mHandler = null;
				if (download != null)
					download.state = type;
				download.dThread = null;
				download = null;
				break;

			case Config.APP_DELETE_DOWN:
				mHandler = null;
				download.dThread = null;
				download = null;
				break;

			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void run() {
		InputStream inStream = null;
		RandomAccessFile tmpFile = null;
		boolean sucFlag = false;
		AppDownloadDBModel dbModel = null;
		// A local copy, so run() keeps its record after optDownload() nulls the field on pause or
		// delete.
		AppDownloadData download = this.download;

		try {
			this.download.state = Config.APP_RUNNING_DOWN;
			optType = Config.APP_RUNNING_DOWN;

			HttpClient httpClient = CustomerHttpClient.getHttpClient(30000);
			HttpGet httpget = null;
			HttpResponse response = null;

			dbModel = new AppDownloadDBModel(context);
			httpget = new HttpGet(download.downloadUrl);
			httpget.addHeader("Accept", "*/*");
			httpget.addHeader("Accept-Encoding", "identity");
			httpget.addHeader("User-Agent", "Mozilla/3.0 (compatible; Indy Library)");
			// With no .tmp file on disk the stored size no longer matches anything, so the
			// download restarts at byte 0.
			if (FileUtils.fileIsExists(download.savepath + ".tmp") == false)
				download.dfilesize = 0;
			long curSize = download.dfilesize;
			long totalSize = download.filesize;
			// Example: 4096 bytes already saved of a 10000-byte file gives "bytes=4096-10000".
			httpget.addHeader("Range", "bytes=" + curSize + "-" + totalSize);
			httpget.addHeader("Connection", "Keep-Alive");

			// optDownload() may already have changed optType since it was set above; in that case
			// no request is sent.
			if (optType == Config.APP_RUNNING_DOWN) {
				response = httpClient.execute(httpget);				
				inStream = response.getEntity().getContent();
				// 206 carries the requested part; a server that ignores the Range sends the whole
				// file with 200, written from its start; any other status is a failed download.
				int status = response.getStatusLine().getStatusCode();
				if (status == HttpStatus.SC_OK)
					curSize = download.dfilesize = 0;
				else if (status != HttpStatus.SC_PARTIAL_CONTENT)
					throw new IOException("HTTP " + status);
				byte[] buffer = new byte[1024 * 10];
				int offset = 0;

				sucFlag = true;
				// Mode "rwd" writes file content to storage synchronously, keeping the file in
				// step with the size saved to the database after each chunk.
				tmpFile = new RandomAccessFile(download.savepath + ".tmp", "rwd");
				tmpFile.seek(curSize);
				while ((offset = inStream.read(buffer, 0, 1024 * 10)) != -1) {
					// If the SD card goes away, optType becomes APP_ERR_DOWN and the loop below stops as
					// unsuccessful.
					if (Utils.isSDCardReady() == false) {
						optType = Config.APP_ERR_DOWN;
					}
					if (optType != Config.APP_RUNNING_DOWN) {
						sucFlag = false;
						break;
					} else {
						tmpFile.write(buffer, 0, offset);
						// Size is saved after every chunk of at most 10 KB, so a paused download
						// resumes from the last byte written.
						download.dfilesize += offset;
						dbModel.updateDownloadSize(download.did, Long.toString(download.dfilesize));
						if (mHandler != null)
							mHandler.sendEmptyMessage(Config.APP_RUNNING_DOWN);
					}
				}
				tmpFile.close();
				tmpFile = null;

				// Only a loop that reached end of stream gets the finished state and the rename.
				if (sucFlag) {
					dbModel.updateDownloadState(download.did, "1");
					FileUtils.renameFile(download.savepath + ".tmp", download.savepath);
				}
				inStream.close();
				inStream = null;
				// cancelled: remove the record and all files
				if(!sucFlag && optType == Config.APP_DELETE_DOWN){
					download.state = Config.APP_DELETE_DOWN;
					dbModel.delete(download.did);
					FileUtils.delFile(download.savepath + ".tmp");
					FileUtils.delFile(download.savepath);
					FileUtils.delFile(download.iconpath);
				}
				dbModel.close();
				dbModel = null;
			}

			// The success state and message are set only while a handler is still attached.
			if (sucFlag) {
				if (mHandler != null) {
					download.state = Config.APP_SUC_DOWN;
					mHandler.sendEmptyMessage(Config.APP_SUC_DOWN);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
			// Any failure reports APP_ERR_DOWN, but only while a handler is still attached.
			if (mHandler != null) {
				download.state = Config.APP_ERR_DOWN;
				mHandler.sendEmptyMessage(Config.APP_ERR_DOWN);
			}
		}finally{
			// Closes whatever an exception left open; the normal path nulls all three after
			// closing them, so nothing is closed twice.
			try{
			if (dbModel != null)
				dbModel.close();
			if (inStream != null)
				inStream.close();
			if (tmpFile != null)
				tmpFile.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		
	}

}
