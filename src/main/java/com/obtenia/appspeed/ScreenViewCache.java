package com.obtenia.appspeed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder for one screenshot cell. Each child view is looked up on first access only and then
 * reused.
 */
public class ScreenViewCache {
	
	private TextView name; //显示文字
	private ImageView iconImg; //显示截图
	public View baseView;
	
	public ScreenViewCache(View baseView) {
		super();
		this.baseView = baseView;
	}
	
	public TextView getName() {
		if (name == null) {
			name = (TextView) baseView.findViewById(R.id.txtName);
		}
		return name;
	}
	
	public ImageView getIconImg() {
		if (iconImg == null) {
			iconImg = (ImageView) baseView.findViewById(R.id.iconImg);
		}
		return iconImg;
	}
	
}
