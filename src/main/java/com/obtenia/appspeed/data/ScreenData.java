/*
 * Holds a screenshot's path and its decoded bitmap, which deleteBmp recycles and drops.
 */
package com.obtenia.appspeed.data;

import android.graphics.Bitmap;

import com.obtenia.base.BaseData;

public class ScreenData extends BaseData
{
	public Bitmap bmp = null;
	public String path = null;
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public void setBmp(Bitmap bmp)
	{
		this.bmp = bmp;
	}
	
	public void deleteBmp()
	{
		// The isRecycled check means a second deleteBmp call does not recycle the same bitmap
		// again.
		if(bmp != null && !bmp.isRecycled())
		{
			bmp.recycle();
		}
	    
	    bmp = null;
	}
}
