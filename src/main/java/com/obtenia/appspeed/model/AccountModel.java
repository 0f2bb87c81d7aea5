/*
 * Keeps a list of time/description records as BaseData items and saves them to a JSON file under
 * the app path. initData appends each entry of the file's data array in order. appendData puts a
 * new record first, trims the list to 20 and then rewrites the whole file through recoveryFile.
 */
package com.obtenia.appspeed.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obtenia.base.BaseData;
import com.obtenia.base.BaseModel;
import com.obtenia.base.utils.Config;
import com.obtenia.base.utils.FileUtils;
import com.obtenia.base.utils.StringUtils;
import com.obtenia.base.utils.Utils;

public class AccountModel extends BaseModel
{		
	public void initData(Context context)
	{
		JSONObject json = JSON.parseObject(FileUtils.readFile(Utils.getAppPath(context) + Config.appJsonFile));
		if(json != null)
		{
			JSONArray array = json.getJSONArray("data");
			if(array != null && array.size() > 0)
			{
				for(int i=0;i<array.size();i++)
				{
					JSONObject obj = array.getJSONObject(i);
					BaseData bd = new BaseData();
					bd.setName(obj.getString("time"));
					bd.setValue(obj.getString("desc"));
					AddData(bd);
				}
			}
		}
	}
	
	public void appendData(Context context, String time, String desc)
	{
		if(!StringUtils.isEmpty(time) && !StringUtils.isEmpty(desc))
		{
			BaseData bd = new BaseData();
			bd.setName(time);
			bd.setValue(desc);
			AddData(bd, 0);
			// Each call adds one item, so dropping the last item once keeps the cap: 21 items
			// after the insert become 20, and the record at the end of the list is lost.
			if(Count() > 20)
			{
				ClearDataByIndex(Count() - 1);
			}
			
			recoveryFile(context);
		}
	}
	
	public void recoveryFile(Context context)
	{
		// An empty list leaves the file as it is rather than writing an empty data array.
		if(Count() == 0)
		{
			return;
		}
		
    	JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		for(int i=0;i<Count();i++)
		{
			JSONObject item = new JSONObject();
			BaseData bd = GetData(i);
			item.put("time", bd.name);
			item.put("desc", bd.value);
			array.add(item);
		}
		
		json.put("data", array);
		
		FileUtils.writeFile(Utils.getAppPath(context) + Config.appJsonFile, json.toJSONString());
	}
}
