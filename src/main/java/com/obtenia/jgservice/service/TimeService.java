package com.obtenia.jgservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the main screen; the app gives it no other duty.
 */
public class TimeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
