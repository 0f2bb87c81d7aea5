/*
 * Binds AppData items to grid cells. getView inflates a cell or reuses one whose GridViewCache is
 * kept as the view tag, then fills the icon, name and selection tick, caching the app icon on the
 * item. The adapter holds the caller's list itself, so removals the caller makes show after
 * notifyDataSetChanged.
 */
package com.obtenia.appspeed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenia.appspeed.data.AppData;
import com.obtenia.base.BaseData;

import java.util.ArrayList;

public class AppGridViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<BaseData> mOriginalValues = null;
	
	public AppGridViewAdapter(Context context, ArrayList<BaseData> data) {
		this.mContext = context;
		this.mOriginalValues = data;
	}
	
	public int getCount() {
		return mOriginalValues != null ? mOriginalValues.size() : 0;
	}

	public Object getItem(int position) {
		// Returns the position, not the element; the activity indexes its own list with it.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		AppData app = (AppData)mOriginalValues.get(position);
		
		GridViewCache viewCache;
		if (v == null) {
			v = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.appitem, null);
			viewCache = new GridViewCache(v);
			// Only a freshly inflated cell stores its cache on the item; a reused cell keeps the
			// cache of whichever item inflated it.
			app.setViewCache(viewCache);
			v.setTag(viewCache);
		} else {
			viewCache = (GridViewCache) v.getTag();
		}
		
		ImageView img = viewCache.getIconImg();
		if(app.icon == null) {
			// The placeholder is set first so it stays if the lookup below throws, e.g. for a
			// package no longer installed; icon then stays null and the lookup is retried on the
			// next bind.
			img.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mr));
			try {
				PackageManager pm = mContext.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(app.pkgname, PackageManager.GET_META_DATA);
				app.icon = pm.getApplicationIcon(appInfo);
				img.setBackgroundDrawable(app.icon);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			img.setBackgroundDrawable(app.icon);
		}
		
		ImageView state = viewCache.getStateImg();
		state.setEnabled(!app.isDelete);
		if (app.isSelected) {
			state.setVisibility(View.VISIBLE);
		} else {
			state.setVisibility(View.GONE);
		}
		
		TextView name = viewCache.getTextViewName();
		name.setText(app.name);
		
		return v;
	}
	
}
