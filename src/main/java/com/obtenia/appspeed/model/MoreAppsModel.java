/*
 * Requests one of two app lists, the "love" list or one page of the general list, and parses the
 * JSON reply into MoreAppData entries. Each request method records in type which list was asked
 * for, so DoThing, given the response stream, calls the matching parser. Both parsers read the
 * same fields from an "apps" array; only parseMore advances curPage.
 */
package com.obtenia.appspeed.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obtenia.appspeed.BaseApplication;
import com.obtenia.appspeed.data.MoreAppData;
import com.obtenia.base.BaseModel;
import com.obtenia.base.utils.Config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MoreAppsModel extends BaseModel {
	
	/**
	 * Counts pages that returned at least one app; requestMore does not read it, so the caller
	 * supplies the page number.
	 */
	public int curPage = 0;
	private int type = 1;
	private int ret = 0;
	public MoreAppsModel(){
		// Shares the application's shttpClient.
		client = BaseApplication.getInstance().shttpClient;
	}
	
	public void requestLove(){
		super.initRequest();
		type = 1;		
		ret = 0;
		url = Config.http_header + String.format(Config.love_url, BaseApplication.getInstance().mobileNo);
		isSuccess = false;
		this.getRequest();
	}
	
	public void requestMore(int page){
		super.initRequest();
		type = 2;		
		ret = 0;
		url = Config.http_header + String.format(Config.apps_url, BaseApplication.getInstance().mobileNo, page);
		isSuccess = false;
		this.getRequest();
	}

	@Override
	public boolean DoThing(InputStream in) {

		try {
			// Cleared before parsing, so each response replaces the entries of the one before.
			ClearData();
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				builder.append(s);
			}
			String temp = builder.toString();
			// type 1 comes from requestLove and type 2 from requestMore.
			switch (type) {
			case 1:
				parseLove(temp);
				break;
			case 2:
				parseMore(temp);
				break;
			default:
				break;
			}
			

			isSuccess = true;

		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return true;
	}
	
	private void parseLove(String jsonStr) throws Exception {
		JSONObject json = JSON.parseObject(jsonStr);
		if (json != null) {
			JSONArray array = json.getJSONArray("apps");
			if (array != null && array.size() > 0) {
				for (int i = 0; i < array.size(); i++) {
					JSONObject app = array.getJSONObject(i);
					MoreAppData ad = new MoreAppData();
					ad.setId(app.getString("id"));
					ad.setName(app.getString("name"));
					ad.setUrl(app.getString("url"));
					ad.setCount(app.getString("dcount"));
					ad.setDesc(app.getString("desc"));
					ad.setTime(app.getString("time"));
					ad.setType(app.getString("type"));
					ad.setPkgname(app.getString("pkg"));
					ad.setIconurl(app.getString("icon"));
					// Each image element is an object; only its "name" string is kept.
					JSONArray image = app.getJSONArray("image");
					if (image != null) {
						for (int j = 0; j < image.size(); j++) {
							ad.appendImage(image.getJSONObject(j).getString("name"));
						}
					}
					// getIntValue and getLongValue give 0 when the key is missing.
					ad.setGrade(app.getIntValue("grade"));
					ad.setSize(app.getLongValue("size"));
					this.AddData(ad);
				}
			}
		}
	}
	
	public void parseMore(String jsonStr) throws Exception {
		JSONObject json = JSON.parseObject(jsonStr);
		if (json != null) {
			JSONArray array = json.getJSONArray("apps");
			if (array != null && array.size() > 0) {
				for (int i = 0; i < array.size(); i++) {
					JSONObject app = array.getJSONObject(i);
					MoreAppData ad = new MoreAppData();
					ad.setId(app.getString("id"));
					ad.setName(app.getString("name"));
					ad.setUrl(app.getString("url"));
					ad.setCount(app.getString("dcount"));
					ad.setDesc(app.getString("desc"));
					ad.setTime(app.getString("time"));
					ad.setType(app.getString("type"));
					ad.setPkgname(app.getString("pkg"));
					ad.setIconurl(app.getString("icon"));
					JSONArray image = app.getJSONArray("image");
					if (image != null) {
						for (int j = 0; j < image.size(); j++) {
							ad.appendImage(image.getJSONObject(j).getString("name"));
						}
					}
					ad.setGrade(app.getIntValue("grade"));
					ad.setSize(app.getLongValue("size"));
					this.AddData(ad);
				}
				// Raised once per non-empty page, so an empty or missing "apps" array leaves
				// curPage as it was; after two non-empty pages it is 2.
				curPage++;
			}
		}
	}
	
}
