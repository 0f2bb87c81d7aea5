/*
 * Lets the user pick installed apps from a grid and move them into the speed-up list. Each
 * onResume shows a progress dialog and starts a worker thread that copies BaseApplication's app
 * list into a new list, stores it in the list field and messages the handler. The handler closes
 * the dialog and binds the grid. Taps toggle an item's selection in place. Submit saves each
 * selected item, moves it from appModel to appModelSpeed, drops it from the grid and finishes.
 */
package com.obtenia.appspeed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.obtenia.appspeed.data.AppData;
import com.obtenia.appspeed.model.AppDBModel;
import com.obtenia.base.BaseData;
import com.obtenia.base.view.InfoDialog;

import java.util.ArrayList;

public class AppActivity extends Activity {

	private GridView gridView;
	private AppGridViewAdapter gridAdapter;
	
	public static Context context;

	private ProgressDialog mProgress = null;
	
	private ArrayList<BaseData> list;

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it runs on the
	 * main thread's looper and can touch views in response to the worker thread's message.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			closeProgress();
			if (list != null) {
				gridAdapter = new AppGridViewAdapter(context, list);
				gridView.setAdapter(gridAdapter);
				gridView.setOnItemClickListener(clickListener);
				gridAdapter.notifyDataSetChanged();
			} else {
				InfoDialog.showLongToast(context, "获取程序信息失败，请重试!");
				finish();
			}
		}
	};
	
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (list != null && position < list.size()) {
				AppData ad = (AppData) list.get(position);
				ad.setSelected(!ad.isSelected);

				// The tag is the GridViewCache the adapter attaches when it inflates a cell; only
				// the tick image is toggled instead of rebinding the whole grid.
				GridViewCache viewCache = (GridViewCache) view.getTag();
				ImageView state = viewCache.getStateImg();
				if (ad.isSelected) {
					state.setVisibility(View.VISIBLE);
				} else {
					state.setVisibility(View.GONE);
				}
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppActivity.context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app);

		BaseApplication.getInstance().appendActivity(this);
		
		gridView = (GridView)findViewById(R.id.gridView); 
	
		Button btn = (Button) findViewById(R.id.submit);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				submit();
			}
		});
		
		Button back = (Button) findViewById(R.id.backBtn);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so the list is reloaded and the progress dialog
		// shown each time.
		initData();
	}

	private void initData() {
		mProgress = InfoDialog
				.showProgress(context, "", "正在获取程序信息...", false, false,
						null);
		new Thread() {
			@Override
			public void run() {      
				Looper.prepare();
				
				// Filled apart and handed over whole, so the grid keeps reading the list it was given.
				ArrayList<BaseData> apps = new ArrayList<BaseData>();
				
				for(int i = 0; i < BaseApplication.getInstance().getAppList().size(); i++) {
					BaseData bd = BaseApplication.getInstance().getAppList().get(i);
					apps.add(bd);
				}
				list = apps;
				
				// The message code is not read; any message triggers the binding.
				handler.sendEmptyMessage(1);
				
				Looper.myLooper().quit();
			}

		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);
	}

	private void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void submit() {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				// 如果选中
				AppData ad = (AppData) list.get(i);
				if (ad.isSelected) {
					AppDBModel.saveDBData(context, ad.pkgname, ad.name);
					
					ad.setSelected(false);
					// 添加到App加速数据模型
					BaseApplication.getInstance().appModelSpeed.AddData(ad, 0);
					// 从未选中中删除
					BaseApplication.getInstance().appModel.getDataList()
							.remove(ad);
					// 删除数据
					list.remove(i);
					// remove shifts later items left, so the index steps back to re-check the same
					// slot; e.g. [A, B, C] with A and B selected: removing A at 0 puts B at 0, i
					// goes to -1 and then 0, so B is checked too.
					i--;
				}
			}
			gridAdapter.notifyDataSetChanged();
			
			finish();
		}
	}
	
}
