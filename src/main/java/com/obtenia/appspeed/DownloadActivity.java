/*
 * Shows two lists of app downloads, one in progress and one finished, both read straight from the
 * download model held by BaseApplication. A runnable reposts itself every second while the
 * activity is resumed, and each run recomputes the header counts, the two hint links and both
 * adapters from that model. Tapping an in-progress row pauses or resumes it, and tapping a
 * finished row launches the app or opens its saved apk for install. The delete callbacks handed to
 * each adapter treat the clicked view's id as an index into the matching list.
 */
package com.obtenia.appspeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtenia.appspeed.data.AppDownloadData;
import com.obtenia.appspeed.model.AppDownloadListModel;
import com.obtenia.base.utils.Config;
import com.obtenia.base.utils.FileUtils;
import com.obtenia.base.utils.Utils;
import com.obtenia.base.view.InfoDialog;

import java.io.File;

public class DownloadActivity extends Activity{
	
	/**
	 * Set to this activity in onCreate before anything else; the click listeners build their
	 * intents from it.
	 */
	public static Context context;
	
	private TextView txtdownloading; //正在下载
	private TextView txtdownloaded; //已下载
	private ListView downloadinglist;
	private ListView downloadedlist;
	
	private AppListAppViewAdapter downloadinglistAdapter = null;
	private AppListAppViewAdapter downloadedlistAdapter = null;
	/**
	 * Shared with the download code, so its downloading and downloaded lists can change between
	 * ticks; update rereads their sizes each second.
	 */
	private AppDownloadListModel model;
	private Handler handler = new Handler();
	private TextView txt1;
	private TextView txt2;
	
	/**
	 * Each run calls update and then queues itself again 1000 ms later, so refreshes continue
	 * until onPause removes the callback.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			update();
			handler.postDelayed(this, 1000);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download);
		
		txtdownloading = (TextView)findViewById(R.id.txtDownloading);
		txtdownloaded = (TextView)findViewById(R.id.txtDownloaded);

		model = BaseApplication.getInstance().getDownload();
		txt1 = (TextView)findViewById(R.id.textView1);
		txt1.setText(Html.fromHtml("<u>亲，点击进入猜您喜欢下载您喜欢的应用!</u>"));
		//设置该项可交互
		txt1.setClickable(true);
		txt1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, LikeAppActivity.class);
        		startActivity(intent);
			}
		});
		// Starting state only: the hint is hidden when downloads exist, and update re-decides this
		// on every tick.
		if(model.downloading != null && model.downloading.size() > 0){
			txt1.setVisibility(View.GONE);
		}
		txt2 = (TextView)findViewById(R.id.textView2);
		txt2.setText(Html.fromHtml("<u>亲，点击进入本周推荐下载您喜欢的应用!</u>"));
		//设置该项可交互
		txt2.setClickable(true);
		txt2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MoreAppActivity.class);
        		startActivity(intent);
			}
		});
		if(model.downloaded != null && model.downloaded.size() > 0){
			txt2.setVisibility(View.GONE);
		}
		downloadinglist = (ListView)findViewById(R.id.downloadinglist);
		downloadedlist = (ListView)findViewById(R.id.downloadedlist);
		
		// click1 is the adapter's delete callback for in-progress rows; the adapter and the
		// ListView share the model's list object, so notifyDataSetChanged is enough to show
		// changes.
		downloadinglistAdapter = new AppListAppViewAdapter(context, model.downloading,click1);
		downloadinglist.setAdapter(downloadinglistAdapter);
		downloadinglist.setOnItemClickListener(clickListener1);
		downloadinglist.setFocusable(true);
		downloadinglistAdapter.notifyDataSetChanged();
		
		downloadedlistAdapter = new AppListAppViewAdapter(context, model.downloaded,click2);
		downloadedlist.setAdapter(downloadedlistAdapter);
		downloadedlist.setOnItemClickListener(clickListener2);
		downloadedlist.setFocusable(true);
		downloadedlistAdapter.notifyDataSetChanged();
		// Starts the once-a-second refresh loop.
		handler.postDelayed(runnable, 1000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		handler.postDelayed(runnable, 1000);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// removeCallbacks drops every pending post of the runnable, so no refresh runs on a paused
		// screen.
		handler.removeCallbacks(runnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called once a second from the runnable; with 3 active and 0 finished downloads, the first
	 * hint is hidden, the second is shown, and the headers read 正在下载(3) and 已下载(0).
	 */
	private void update(){
		if(model.downloading != null && model.downloading.size() > 0){
			txt1.setVisibility(View.GONE);
		}
		else{
			txt1.setVisibility(View.VISIBLE);
		}
		if(model.downloaded != null && model.downloaded.size() > 0){
			txt2.setVisibility(View.GONE);
		}
		else{
			txt2.setVisibility(View.VISIBLE);
		}
		txtdownloading.setText(String.format("正在下载(%d)", model.downloading.size()));
		txtdownloaded.setText(String.format("已下载(%d)", model.downloaded.size()));
		if(downloadinglistAdapter != null){
			downloadinglistAdapter.notifyDataSetChanged();
		}
		if(downloadedlistAdapter != null){
			downloadedlistAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Handles a tap on a finished download: launch the app if its package is installed, otherwise
	 * open the saved apk for install, otherwise show a toast.
	 */
	private AdapterView.OnItemClickListener clickListener2 = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
			// Positions past the end of the list are ignored.
			if(position < model.downloaded.size()){
				AppDownloadData ad = model.downloaded.get(position);
				if(Utils.isInstall(getApplicationContext(), ad.did)){
					Utils.launchApp(getApplicationContext(), ad.did);
				} else {
					// The apk path is the SD card path, then Config.downloadFile, then the entry's
					// did plus ".apk"; for did "abc" the file name is abc.apk.
					if (FileUtils.fileIsExists(Utils.getSDCardPath()+Config.downloadFile+ad.did+".apk")){
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						Uri uri = Uri.fromFile(new File(Utils.getSDCardPath()+Config.downloadFile+ad.did+".apk"));
						// This MIME type makes ACTION_VIEW open the system package installer for
						// the file.
						intent.setDataAndType(uri, "application/vnd.android.package-archive");
						startActivity(intent);
					}else{
						InfoDialog.showToast(getApplicationContext(), "未找到下载apk文件!");
					}
				}
				
				
			}
		}
	};
	
	/**
	 * Delete callback for finished rows: the clicked view's id is used as the list position, and
	 * ids outside the list do nothing.
	 */
	private OnClickListener click2 = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id < model.downloaded.size()){
				AppDownloadData ad = model.downloaded.get(id);
				model.deleteDownloaded(ad,getApplicationContext());
				downloadedlistAdapter.notifyDataSetChanged();
				
			}
		}
	};
	
	private AdapterView.OnItemClickListener clickListener1 = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
			// Finished and deleted entries are ignored. A paused one resumes through startDownload,
			// and every other state pauses.
			if(position < model.downloading.size()){
				AppDownloadData ad = model.downloading.get(position);
				//状态1、4不处理；状态2继续下载，其余状态暂停
				if(!(ad.state == Config.APP_SUC_DOWN || ad.state == Config.APP_DELETE_DOWN)){
					if(ad.state == Config.APP_PAUSE_DOWN){
						model.startDownload(ad,getApplicationContext());
					} else {
						model.stopDownload(ad,getApplicationContext());
					}
				}
				
			}
			// Runs even when the position was out of range, so the list is redrawn after every
			// tap.
			downloadinglistAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Same as click2, but it removes an in-progress entry through deleteDownloading.
	 */
	private OnClickListener click1 = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id < model.downloading.size()){
				AppDownloadData ad = model.downloading.get(id);
				model.deleteDownloading(ad,getApplicationContext());
				downloadinglistAdapter.notifyDataSetChanged();
				
			}
		}
	};

}
