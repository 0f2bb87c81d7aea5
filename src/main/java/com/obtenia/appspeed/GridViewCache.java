/*
 * Holds one grid cell's root view and finds its name text, icon and state image only on first
 * request, keeping each so later calls skip findViewById.
 */
package com.obtenia.appspeed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class GridViewCache {
	
	private TextView name; //显示文字
	private ImageView iconImg; //显示图标
	private ImageView stateImg; //显示状态
	/**
	 * The getters search only inside this view.
	 */
	public View baseView;
	
	public GridViewCache(View baseView) {
		super();
		this.baseView = baseView;
	}
	
	public TextView getTextViewName() {
		if (name == null) {
			name = (TextView) baseView.findViewById(R.id.txtName);
		}
		return name;
	}
	
	public ImageView getIconImg() {
		if (iconImg == null) {
			iconImg = (ImageView) baseView.findViewById(R.id.imgApp);
		}
		return iconImg;
	}
	
	public ImageView getStateImg() {
		if (stateImg == null) {
			stateImg = (ImageView) baseView.findViewById(R.id.imgState);
		}
		return stateImg;
	}
	
	
}
