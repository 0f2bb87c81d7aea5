package com.obtenia.appspeed.model;

import android.content.Context;
import android.os.Handler;

import com.obtenia.appspeed.data.AppDownloadData;
import com.obtenia.jgservice.utils.CustomerHttpClient;
import com.obtenia.base.utils.FileUtils;
import com.obtenia.base.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 文件下载线程
 * 
 */
public class AppDownloadThread extends Thread {

	private Handler mHandler = null;
	private Context context = null;
	private AppDownloadData download = null;
	private int optType = 0;

	public AppDownloadThread(Handler handler, AppDownloadData dd, Context context) {
		mHandler = handler;
		download = dd;
		this.context = context;
	}

	/**
	 * Sets optType, which run() checks before writing each chunk. Types 2 and 4 also drop the
	 * handler and the record link, so no further progress messages are sent.
	 */
	public void optDownload(int type) {
		try {
			optType = type;
			switch (type) {
			case 2:
				mHandler = null;
				if (download != null)
					download.state = type;
				download.dThread = null;
				download = null;
				break;

			case 4:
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
		AppDownloadData download = this.download;

		try {
			// 3: downloading
			this.download.state = 3;
			optType = 3;

			HttpClient httpClient = CustomerHttpClient.getHttpClient(30000);
			HttpGet httpget = null;
			HttpResponse response = null;

			dbModel = new AppDownloadDBModel(context);
			httpget = new HttpGet(download.downloadUrl);
			httpget.addHeader("Accept", "*/*");
			httpget.addHeader("Accept-Encoding", "identity");
			httpget.addHeader("User-Agent", "Mozilla/3.0 (compatible; Indy Library)");
			// Without the temp file there is nothing to resume, so the saved size is reset and the
			// Range starts at byte 0.
			if (FileUtils.fileIsExists(download.savepath + ".tmp") == false)
				download.dfilesize = 0;
			long curSize = download.dfilesize;
			long totalSize = download.filesize;
			// Requests only the missing part. With 4096 bytes saved and filesize 10000 this sends
			// "bytes=4096-10000".
			httpget.addHeader("Range", "bytes=" + curSize + "-" + totalSize);
			httpget.addHeader("Connection", "Keep-Alive");

			if (optType == 3) {
				response = httpClient.execute(httpget);				
				inStream = response.getEntity().getContent();
				// 206 carries the requested part; a server that ignores the Range sends the whole
				// file with 200, written from its start; any other status is a failed download.
				int status = response.getStatusLine().getStatusCode();
				if (status == 200)
					curSize = download.dfilesize = 0;
				else if (status != 206)
					throw new IOException("HTTP " + status);
				byte[] buffer = new byte[1024 * 10];
				int offset = 0;

				sucFlag = true;
				// "rwd" writes file content synchronously. The seek puts resumed bytes right after
				// the ones already on disk.
				tmpFile = new RandomAccessFile(download.savepath + ".tmp", "rwd");
				tmpFile.seek(curSize);
				while ((offset = inStream.read(buffer, 0, 1024 * 10)) != -1) {
					// If the SD card goes away, optType becomes 0 and the loop below stops as
					// unsuccessful.
					if (Utils.isSDCardReady() == false) {
						optType = 0;
					}
					if (optType != 3) {
						sucFlag = false;
						break;
					} else {
						tmpFile.write(buffer, 0, offset);
						download.dfilesize += offset;
						// The size is saved after every chunk, so an interrupted download resumes
						// from the last written byte.
						dbModel.updateDownloadSize(download.did, Long.toString(download.dfilesize));
						if (mHandler != null)
							mHandler.sendEmptyMessage(3);
					}
				}
				tmpFile.close();
				tmpFile = null;

				// The temp file is renamed to the final path only after the stream ended without a
				// stop request.
				if (sucFlag) {
					dbModel.updateDownloadState(download.did, "1");
					FileUtils.renameFile(download.savepath + ".tmp", download.savepath);
				}
				inStream.close();
				inStream = null;
				// 4: cancelled, remove the record and all files
				if(!sucFlag && optType == 4){
					download.state = 4;
					dbModel.delete(download.did);
					FileUtils.delFile(download.savepath + ".tmp");
					FileUtils.delFile(download.savepath);
					FileUtils.delFile(download.iconpath);
				}
				dbModel.close();
				dbModel = null;
			}

			if (sucFlag) {
				if (mHandler != null) {
					download.state = 1;
					mHandler.sendEmptyMessage(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
			// Any failure reports state 0, but only while a handler is still attached.
			if (mHandler != null) {
				download.state = 0;
				mHandler.sendEmptyMessage(0);
			}
		}finally{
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
