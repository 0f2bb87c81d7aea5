/*
 * Shows the image files directly inside a fixed DCIM folder as a grid and keeps that grid in step
 * with the folder. onCreate starts a background scan through initData and readScreen. It then
 * watches the folder with an SDCardListener whose events add or remove entries in the same list.
 * Both paths post to one handler, which closes the progress dialog, rebuilds the adapter over the
 * list and updates the count text. Tapping a cell opens that file in an image viewer.
 */
package com.obtenia.appspeed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.obtenia.appspeed.data.ScreenData;
import com.obtenia.base.SDCardListener;
import com.obtenia.base.utils.OnFileListener;
import com.obtenia.base.view.InfoDialog;

import java.io.File;
import java.util.ArrayList;

public class ScreenActivity extends Activity{
	public static Context context = null;
	private ArrayList<ScreenData> list = new ArrayList<ScreenData>(); 
	private GridView gridView = null;
	private ScreenGridViewAdapter gridAdapter = null;
    private ProgressDialog mProgress = null;
    private TextView title = null;
    /**
     * Ends with a slash because file events append bare names to it to form full paths.
     */
    private String spath = "/mnt/sdcard/DCIM/";
    private SDCardListener listener = null;
    
	/**
	 * Created with the activity on the main thread, so handleMessage runs there even when the scan
	 * thread or the file observer sends the message. Every message builds a fresh adapter from the
	 * current list.
	 */
	private Handler handler = new Handler (){
		public void handleMessage(Message msg) {
			closeProgress();
			if(list!=null){
				gridAdapter = new ScreenGridViewAdapter(context,list);
				gridView.setAdapter(gridAdapter);
				gridView.setOnItemClickListener(clickListener);
				gridAdapter.notifyDataSetChanged();
				// %d is filled with the current number of entries in list.
				title.setText(String.format("\u5171\u6709%d\u5f20\u622a\u56fe", list.size()));
			} else {
				InfoDialog.showLongToast(context,"\u83b7\u53d6\u4fe1\u606f\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5!");
				finish();
			}
		}
	};
	
	private OnItemClickListener clickListener = new OnItemClickListener () {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The clicked position matches the list order the adapter uses.
			ScreenData sd = list.get(position);
			File file = new File(sd.path);
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.fromFile(file);    // 取得文件uri
			intent.setDataAndType(uri, "image/*");   // 设置数据和图片类型
		    startActivity(intent);   // 激发Intent对象
		}};
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Shared with the handler and the adapter, which create views through it.
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screenshot);
		gridView = (GridView)findViewById(R.id.gridView);
		title = (TextView)findViewById(R.id.txtNum);
		initData();
		listener = new SDCardListener(spath);
		listener.setListener(new OnFileListener () {
			@Override
			public void fileEvent(int type, String path) {
				// For example, a reported name a.png becomes /mnt/sdcard/DCIM/a.png.
				path = spath + path;
				switch(type){
				case FileObserver.MOVED_FROM:
				case FileObserver.DELETE:
					// Only the first entry with the same full path is removed. The break right
					// after remove also stops the for-each before its iterator would throw
					// ConcurrentModificationException.
					for (ScreenData s : list) {
						if(s.path.equals(path)){
							list.remove(s);
							// events come on the observer's thread: the handler redraws grid and count
							handler.sendEmptyMessage(1);
							break;
						}
					}
					break;
				case FileObserver.MOVED_TO:
				case FileObserver.CREATE:
					if (!checkIsImageFile(path)) break;
					// path, made full above from the name the observer reports, is the form
					// readScreen stores and the DELETE match compares against.
					ScreenData sd = new ScreenData ();
		            File file = new File (path);
		    		sd.setName(file.getName());
		    		sd.setPath(path);
		            list.add(sd);
		            handler.sendEmptyMessage(1);
					break;
				}
			}
		});
		listener.startWatching();
	}
	
	private void initData () {
        // The dialog stays up until the handler's first message calls closeProgress.
        mProgress = InfoDialog.showProgress(context, "", "\u6b63\u5728\u83b7\u53d6\u622a\u5c4f\u56fe\u7247...", false, false, null);
		new Thread () {
			public void run() {
				// Waits half a second before scanning.
				SystemClock.sleep(500);
				Looper.prepare();
				
				readScreen();
				
				handler.sendEmptyMessage(1);
				// The thread's looper is released, so the thread ends after posting its message.
				Looper.myLooper().quit();
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void closeProgress () {
		try {
			if(mProgress!=null){
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one entry per image file found directly in spath, without descending into subfolders.
	 * File.getPath drops the trailing slash when joining, so the paths take the same form as the
	 * ones fileEvent builds.
	 */
	private void readScreen () {
		File file = new File (spath);
		File[] files = file.listFiles();
		// directory missing or unreadable
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			File temp = files[i];
			if(checkIsImageFile(temp.getPath())){
				ScreenData sd = new ScreenData ();
	    		sd.setName(temp.getName());
	    		sd.setPath(temp.getPath());
	            list.add(sd);
			}
		}
	}
	
	/**
	 * Takes the text after the last dot and lowercases it: IMG_01.JPG gives jpg and passes. A name
	 * with no dot is compared whole, so photo fails.
	 */
	private boolean checkIsImageFile(String fName) {
		boolean isImageFile = false;
		// 获取扩展名
		String fileEnd = fName.substring(fName.lastIndexOf(".") + 1,
				fName.length()).toLowerCase();
		if (fileEnd.equals("jpg") || fileEnd.equals("gif")
				|| fileEnd.equals("png") || fileEnd.equals("jpeg")
				|| fileEnd.equals("bmp")) {
			isImageFile = true;
		} else {
			isImageFile = false;
		}
		return isImageFile;
	}
}
