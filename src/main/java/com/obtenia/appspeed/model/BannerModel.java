/*
 * Fetches the banner list for this device's mobile number and turns the JSON reply into BannerData
 * entries, each with a link url and an image. requestBanner sets the URL and starts the request;
 * DoThing parses the response stream.
 */
package com.obtenia.appspeed.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obtenia.appspeed.BaseApplication;
import com.obtenia.appspeed.data.BannerData;
import com.obtenia.base.BaseModel;
import com.obtenia.base.utils.Config;
import com.obtenia.jgservice.utils.CustomerHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BannerModel extends BaseModel {
	
	public BannerModel(){
		client = CustomerHttpClient.getHttpClient(40000);
	}
	
	public void requestBanner(){
		super.initRequest();
		url = Config.http_header + String.format(Config.banner_url, BaseApplication.getInstance().mobileNo);
		isSuccess = false;
		this.getRequest();
	}

	@Override
	public boolean DoThing(InputStream in) {

		try {
			ClearData();
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			// Lines are joined without separators, which is harmless for JSON since line breaks
			// there are only whitespace.
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				builder.append(s);
			}
			String temp = builder.toString();
			JSONObject json = JSON.parseObject(temp);
			if (!json.isEmpty()) {
				JSONArray array = json.getJSONArray("banner");
				if (array != null) {
					for (int i = 0; i < array.size(); i++) {
						JSONObject tt = array.getJSONObject(i);
						BannerData bd = new BannerData();
						bd.url = tt.getString("url");
						bd.img = tt.getString("image");
						AddData(bd);
					}
				}
			}			

			isSuccess = true;

		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		// Returns true whether or not parsing worked; isSuccess tells callers which.
		return true;
	}
}
