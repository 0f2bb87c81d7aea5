/*
 * Home screen grid of the user's saved apps, taken from the application's speed list, with an add
 * tile at the end. onResume makes sure that tile is present and leaves delete mode. A tap launches
 * an app or, in delete mode, removes it. A long press enters delete mode by flagging every tile
 * but the last and showing its state image. Back also leaves delete mode. The isDelete flag ties
 * these handlers together, and the long-press handler relies on the add tile being the last entry.
 */
package com.obtenia.appspeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtenia.appspeed.data.AppData;
import com.obtenia.appspeed.model.AppDBModel;
import com.obtenia.base.BaseData;
import com.obtenia.base.utils.Utils;
import com.obtenia.base.view.InfoDialog;

import java.util.ArrayList;

public class HomeActivity extends Activity{
	
	public static Context context;
	
	private GridView gridView;
	private LinearLayout linear;
	private AppGridViewAdapter gridAdapter = null;
	private ArrayList<BaseData> list;//保存应用列表
	/**
	 * True from a long press until Back or onResume; while set, a tap deletes the tile instead of
	 * launching it.
	 */
	private boolean isDelete = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		linear = (LinearLayout)findViewById(R.id.linear);
		Button btn = (Button)findViewById(R.id.btnAdd);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AppActivity.class);
        		startActivity(intent);
			}
		});
		LinearLayout line = (LinearLayout)findViewById(R.id.linearLike);
		line.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, LikeAppActivity.class);
        		startActivity(intent);
			}
		});
		LinearLayout line1 = (LinearLayout)findViewById(R.id.linearMore);
		line1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MoreAppActivity.class);
        		startActivity(intent);
			}
		});
		// The grid adapter is given this same list, so removals made below show up after
		// notifyDataSetChanged.
		list = (ArrayList<BaseData>) BaseApplication.getInstance().getAppListSpeed();
		gridView = (GridView) findViewById(R.id.gridView);
		
		
	}
	
	/**
	 * Back in delete mode clears every tile's flags, hides its state image and consumes the key.
	 * Back outside delete mode returns false without calling super, so the default back handling
	 * is not started here. Other keys go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isDelete){
				if(list != null){
		        	for(int i=0;i<list.size();i++){
		        		AppData ad = (AppData)list.get(i);
		        		ad.setSelected(false);
		        		ad.setDelete(false);
		        		GridViewCache view = ad.viewCache;
		        		if(view != null){
		        			ImageView state = view.getStateImg();
		       				state.setVisibility(View.GONE);
		       				state.setEnabled(true);
		        		}
		        	}
		        	gridAdapter.notifyDataSetChanged();
				}
				isDelete = false;
			} else {
				flag = false;
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty list shows the placeholder layout instead of the grid.
		if (list.size() > 0) {
			linear.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			// The adapter and listeners are attached only once; later resumes just refresh the
			// grid.
			if(gridAdapter == null){
		        gridAdapter = new AppGridViewAdapter(context, list);
		        gridView.setAdapter(gridAdapter);
		        gridView.setOnItemClickListener(clickListener);
		        gridView.setOnItemLongClickListener(longclickListener);
			}
			// If the last entry is not the add tile, one is appended through appModelSpeed, so the
			// tile stays at the end where the long-press handler expects it.
			AppData ad = (AppData)list.get(list.size()-1);
			if(!ad.isAdd){//添加默认加号
				AppData tad = new AppData();
				tad.setName("我要添加");
				tad.setAdd(true);
				tad.setIcon(context.getResources().getDrawable(R.drawable.add_icon));
				BaseApplication.getInstance().appModelSpeed.AddData(tad);
			}
			// Leaving and coming back always ends delete mode, resetting the same per-tile state
			// as Back.
			if(isDelete){
				if(list != null){
		        	for(int i=0;i<list.size();i++){
		        		AppData add = (AppData)list.get(i);
		        		add.setSelected(false);
		        		add.setDelete(false);
		        		GridViewCache view = add.viewCache;
		        		if(view != null){
		        			ImageView state = view.getStateImg();
		       				state.setVisibility(View.GONE);
		       				state.setEnabled(true);
		        		}
		        	}
		        	gridAdapter.notifyDataSetChanged();
				}
				isDelete = false;
				
			}
			gridAdapter.notifyDataSetChanged();
		} else {
			gridView.setVisibility(View.GONE);
			linear.setVisibility(View.VISIBLE);
		}
	}
	
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
			
			// The add tile always opens AppActivity, even in delete mode.
			if(list != null){
				if(position < list.size()){
					AppData ad = (AppData)list.get(position);
					if(ad.isAdd){
						Intent intent = new Intent(context, AppActivity.class);
		        		startActivity(intent);
					} else {
						if(isDelete){
							// A deleted tile leaves both the list and the database, keyed by
							// package name. If the app is still installed and appModel exists, its
							// flags and badge are reset and it is inserted at index 0 of appModel.
							list.remove(position);
							AppDBModel.delDBData(getApplicationContext(), ad.pkgname);
							if(Utils.isInstall(getApplicationContext(), ad.pkgname)){
								if(BaseApplication.getInstance().appModel != null){
									ad.setSelected(false);
									ad.setDelete(false);
									GridViewCache view = ad.viewCache;
									if(view != null){
					        			ImageView state = view.getStateImg();
					       				state.setVisibility(View.GONE);
					       				state.setEnabled(true);
					        		}
									BaseApplication.getInstance().appModel.AddData(ad,0);
								}
							}
							gridAdapter.notifyDataSetChanged();
						} else {
							// Any exception from the launch or removal path is printed and the tap
							// is ignored.
							try {
								if(Utils.isInstall(getApplicationContext(), ad.pkgname)){
									Intent intent = getPackageManager().getLaunchIntentForPackage(ad.pkgname);
									startActivity(intent);
									// After a launch, AppspeedActivity.instance.exit() is called
									// so the launched app takes over.
									AppspeedActivity.instance.exit();
								} else {
									// An app that is no longer installed is dropped from the grid
									// and the database instead of launched.
									InfoDialog.showToast(getApplicationContext(), "此应用已经被卸载！");
									list.remove(position);
									AppDBModel.delDBData(getApplicationContext(), ad.pkgname);
									gridAdapter.notifyDataSetChanged();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Long press on the last position, the add tile, opens AppActivity. Elsewhere it enters delete
	 * mode once; a second long press while already in delete mode returns false.
	 */
	private AdapterView.OnItemLongClickListener longclickListener = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id){
			
			if(list != null && position == list.size() - 1){
				Intent intent = new Intent(context, AppActivity.class);
        		startActivity(intent);
			} else {
				if(isDelete){
					return false;
				}
				isDelete = true;
				if(list != null){
		        	// Stops before the last index so the add tile is never marked; with 3 apps
		        	// plus the tile, indices 0 to 2 are flagged.
		        	for(int i=0;i<list.size()-1;i++){
		        		AppData ad = (AppData)list.get(i);
		        		ad.setSelected(true);
		        		ad.setDelete(true);
		        		GridViewCache view = ad.viewCache;
		        		if(view != null){
		        			ImageView state = view.getStateImg();
		       				state.setVisibility(View.VISIBLE);
		       				state.setEnabled(false);
		        		}
		        	}
		        	gridAdapter.notifyDataSetChanged();
				}
			}
			
			return true;
		}
		
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
