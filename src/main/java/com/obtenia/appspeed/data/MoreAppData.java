package com.obtenia.appspeed.data;

import android.graphics.drawable.Drawable;

import com.obtenia.base.BaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder for one app of the server's lists; fields are public and every setter only assigns.
 */
public class MoreAppData extends BaseData
{
	public String id;
	public String name;
	public String pkgname;
	public String url;
	public String iconurl;
	public Drawable icon = null;
	public String count;
	public long size = 0;
	public String type;
	public String time;
	public String desc;
	public int grade = 0;
	public List<String> imgs = new ArrayList<String>();
	
	/**
	 * The server's id is text, so it goes to the id field declared here, which hides BaseData's.
	 */
	public void setId(String id)
	{
		this.id = id;
	}
	
	/**
	 * Assigns the name field declared here, which hides BaseData's field of the same name.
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
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public void setIconurl(String iconurl)
	{
		this.iconurl = iconurl;
	}
	
	public void setCount(String count)
	{
		this.count = count;
	}
	
	public void setSize(long size)
	{
		this.size = size;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public void setTime(String time)
	{
		this.time = time;
	}
	
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	
	public void setGrade(int grade)
	{
		this.grade = grade;
	}
	
	public void appendImage(String img)
	{
		imgs.add(img);
	}
}
