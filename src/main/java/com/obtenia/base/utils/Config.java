/*
 * Holds download state codes, local file paths, and request URL templates. The templates carry
 * String.format placeholders, %s for text and %d for integers, filled in order.
 */
package com.obtenia.base.utils;

public class Config {

	//state flag
	public static final int APP_ERR_DOWN 	 = 0;
	public static final int APP_SUC_DOWN 	 = 1;
	public static final int APP_PAUSE_DOWN	 = 2;
	public static final int APP_RUNNING_DOWN = 3;
	public static final int APP_DELETE_DOWN  = 4;
	public static final int APP_WAITING_DOWN = 5;
	
	//file path
	public static String appJsonFile	= "/acc.json"; //json文件
	/**
	 * These path fields are not final, so any code can reassign them.
	 */
	public static String downloadFile	= "/download/";//软件包
	public static String downloadIcon	= "/download/icon/";//icon
	
	//url
	public static String http_header= "http://server.example/port/";
	public static String update_url	= "upgrade.action?mobileUniqueNo=%s&imeiNo=%s&imsiNo=%s&wifi=%s&version=%s";
	public static String msgback_url= "feedbackStatus.action?mobileUniqueNo=%s&feedback=%s&version=%s";
	/**
	 * status is %d, so it needs an integer argument; a String there throws
	 * IllegalFormatConversionException.
	 */
	public static String download_url="savaFlag.action?mobileUniqueNo=%s&status=%d&appid=%s";
	public static String news_url	= "gotoInfo.action?mobileUniqueNo=%s";
	public static String apps_url	= "getTop.action?mobileUniqueNo=%s&pageNo=%d";
	public static String love_url	= "genApps.action?mobileUniqueNo=%s";
	public static String banner_url	= "genBanners.action?mobileUniqueNo=%s";

	
	//下载状态
	public static final int APP_STATE_DOWN_START = 0;
	public static final int APP_STATE_DOWN_SUCC = 1;
	public static final int APP_STATE_DOWN_ERR	 = 2;
	public static final int APP_STATE_DOWN_DEL	 = 3;

}
