package com.obtenia.base.utils;

import android.util.Log;

public class LogUtils {

	public static void printWithLogCat(String tag, String msg) {
		Log.i(tag, msg);
	}
}
