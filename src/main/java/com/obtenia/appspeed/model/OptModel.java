/*
 * Sends three kinds of requests tied to this device's mobile number: an update check, a feedback
 * message and a download state report. It parses each reply by the type its request method set. An
 * update reply stores the server-given mobile number in the application and a download url in
 * durl; the other two replies set ret, and feedback also sets msg.
 */
package com.obtenia.appspeed.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obtenia.appspeed.BaseApplication;
import com.obtenia.base.BaseModel;
import com.obtenia.base.utils.Config;
import com.obtenia.base.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

public class OptModel extends BaseModel {
	
	int type = 0;
	// 下载url
	public String durl = null;
	// 组装消息
	public String msg = "";
	// 返回结果 0为成功/1为失败
	public int ret = 0;

	public OptModel() {
		client = BaseApplication.getInstance().shttpClient;
	}

	public void requestUpdate(Context context) {
		super.initRequest();
		type = 1;
		ret = 0;
		url = Config.http_header
				+ String.format(Config.update_url, BaseApplication.getInstance().mobileNo, Utils.getImei(context),
						Utils.getImsi(context), Utils.getWifi(context), Utils.getVersion(context));
		isSuccess = false;
		this.getRequest();
	}

	public void requestMsgBack(Context context, String msg) {
		super.initRequest();
		type = 2;
		ret = 0;		
		url = Config.http_header
				+ String.format(Config.msgback_url, BaseApplication.getInstance().mobileNo,
						URLEncoder.encode(msg), Utils.getVersion(context));
		isSuccess = false;
		this.getRequest();
	}

	public void requestDownloadState(int state, String id) {
		super.initRequest();
		// Switches this instance to dhttpClient; the other request methods do not set client
		// again, so later requests on this instance keep using it.
		client = BaseApplication.getInstance().dhttpClient;
		type = 3;
		ret = 0;
		durl = null;
		url = Config.http_header
				+ String.format(Config.download_url, BaseApplication.getInstance().mobileNo, state, id);		
		isSuccess = false;
		this.getRequest();
	}

	@Override
	public boolean DoThing(InputStream in) {

		try {
			ClearData();
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				builder.append(s);
			}
			String temp = builder.toString();
			switch (type) {
			case 1:
				parseUpdate(temp);
				break;
			case 2:
				parseMsgBack(temp);
				break;
			case 3:
				parseDownloadBack(temp);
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

	private void parseUpdate(String jsonStr) throws Exception {
		JSONObject json = JSON.parseObject(jsonStr);
		if (!json.isEmpty()) {
			// Replaces the mobile number that every later request URL built from BaseApplication
			// will carry.
			BaseApplication.getInstance().setMobileNo(json.getString("mobileUniqueNo"));
			durl = json.getString("url");
		}
	}

	private void parseMsgBack(String jsonStr) throws Exception {
		// The body, with line breaks dropped, must be exactly "1" for success; anything else sets
		// ret to 1.
		if (jsonStr.equals("1")) {
			msg = "亲，感谢您反馈的宝贵意见，我们会尽快处理!";
		} else {
			msg = "亲，您提交意见反馈异常，请重试!";
			ret = 1;
		}
	}

	private void parseDownloadBack(String jsonStr) throws Exception {
		// Only a body of "2" marks failure; any other reply leaves ret at 0.
		if (jsonStr.equals("2")) {
			ret = 1;
		}
	}
	
	/**
	 * Only builds the news URL from the current mobile number; no request is sent.
	 */
	public static String requestNews(Context context){
		return Config.http_header + String.format(Config.news_url, BaseApplication.getInstance().mobileNo);
	}

}
