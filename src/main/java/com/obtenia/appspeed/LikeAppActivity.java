/*
 * Shows recommended apps in a grid. onCreate binds an empty list to the adapter and calls
 * initData. initData shows a progress dialog and runs requestLove on a worker thread, which then
 * messages the handler. The handler closes the dialog and refills the list from the model, or
 * shows a toast on failure or an empty result. The submit button repeats the fetch. Tapping a tile
 * stores it in BaseApplication.appData and opens AppInfoActivity. The activity registers with the
 * application in onCreate and unregisters in onDestroy.
 */
package com.obtenia.appspeed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.obtenia.appspeed.data.MoreAppData;
import com.obtenia.appspeed.model.MoreAppsModel;
import com.obtenia.base.BaseData;
import com.obtenia.base.view.InfoDialog;

import java.util.ArrayList;

public class LikeAppActivity extends Activity {
	public static Context context;
	
	private MoreGridViewAdapter gridAdapter;
	private GridView gridView;
	private ArrayList<BaseData> list = new ArrayList<BaseData>();
	private ProgressDialog mProgress = null;
	private MoreAppsModel mModel = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.likeapp);
		mModel = new MoreAppsModel(); 
      	BaseApplication.getInstance().appendActivity(this);
      	
		gridView = (GridView) findViewById(R.id.gridView);
		
		Button btn = (Button)findViewById(R.id.submit);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		Button back = (Button)findViewById(R.id.backBtn);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        gridAdapter = new MoreGridViewAdapter(context, list);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(clickListener);
        gridAdapter.notifyDataSetChanged();
		initData();
	}
	
	private void initData(){
		mProgress = InfoDialog.showProgress(context, "", "正在获取推荐信息...", false, false, null);
		new Thread(){
			public void run(){
				// Gives the worker thread its own Looper for the duration of the request and quits
				// it afterwards; results come back through handler, which runs on the main thread.
				Looper.prepare();
				mModel.requestLove();
				handler.sendEmptyMessage(1);
				Looper.myLooper().quit();
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);
		
		// Releases the adapter's bitmaps once the screen is gone.
		gridAdapter.clearBmp();
	}

	private void closeProgress(){
		try {
			if (mProgress != null){
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Created with the activity on the main thread, so handleMessage can touch views; the message
	 * content is not read, only mModel's state.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			closeProgress();
			if(mModel.isSuccess){
				if(mModel.Count() > 0){
					// Old items and their bitmaps are cleared before the new results are copied
					// in, so a refetch replaces the grid rather than appending to it.
					list.clear();
					gridAdapter.notifyDataSetChanged();
					gridAdapter.clearBmp();
					for(int i=0;i<mModel.Count();i++){
						BaseData bd = mModel.GetData(i);
						list.add(bd);
					}
					gridAdapter.notifyDataSetChanged();
				}
				else {
					InfoDialog.showLongToast(context, "亲，此次未获取更新的内容，请重试!");
				}
			}
			else {
				InfoDialog.showLongToast(context, "亲，网络不给力，请重试!");
			}
		};
	};
	
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
		   Intent intent = new Intent(context, AppInfoActivity.class);
		   // The tapped item is passed to AppInfoActivity through the application object, and the
		   // cast requires a MoreAppData.
		   BaseApplication.getInstance().appData = (MoreAppData)list.get(position);
		   startActivity(intent);
	 	}
	};
	
	private void submit(){
		if(list != null){
			initData();
		}
		
	}
}
