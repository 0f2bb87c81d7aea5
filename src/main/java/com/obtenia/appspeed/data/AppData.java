/*
 * Holds one app entry for a grid: name, package name and icon, plus selected, add and delete flags
 * and a cached grid view, each set through a plain setter.
 */
package com.obtenia.appspeed.data;

import android.graphics.drawable.Drawable;

import com.obtenia.appspeed.GridViewCache;
import com.obtenia.base.BaseData;

public class AppData extends BaseData
{
	public String name;
	public String pkgname;	
	public Drawable icon = null;
	public boolean isSelected = false;
	public boolean isAdd = false;
	public GridViewCache viewCache = null;
	public boolean isDelete = false;
	
	public void setIcon(Drawable icon)
	{
		this.icon = icon;
	}
	
	/**
	 * Writes the name field declared in this class, which hides BaseData's field of the same name,
	 * so code reading name through a BaseData reference sees the inherited one.
	 */
	@Override
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setPkgname(String pkgname)
	{
		this.pkgname = pkgname;
	}
	
	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
	}
	
	public void setAdd(boolean isAdd)
	{
		this.isAdd = isAdd;
	}
	
	public void setViewCache(GridViewCache viewCache)
	{
		this.viewCache = viewCache;
	}
	
	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}
}
