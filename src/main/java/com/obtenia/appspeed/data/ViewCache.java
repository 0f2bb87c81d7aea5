/*
 * Wraps an item's base view and returns a text view, an image view and a flag image view through
 * getters; the constructor stores only the base view.
 */
package com.obtenia.appspeed.data;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewCache
{
	private View baseView;

	private TextView textView;
	private ImageView imageView;
	private ImageView imgFlag;

	public ViewCache(View baseView)
	{
		this.baseView = baseView;
	}

	public TextView getTextView()
	{
		return textView;
	}

	public ImageView getImageView()
	{
		return imageView;
	}
	
	public ImageView getFlagImage()
	{
		return imgFlag;
	}
}
