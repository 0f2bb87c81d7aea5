/*
 * On a package-added broadcast, clears the shared app model held by BaseApplication and drops the
 * reference; package-removed broadcasts are matched but change nothing.
 */
package com.obtenia.appspeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
        	// Any exception while clearing is printed and swallowed, so onReceive returns without
        	// throwing.
        	try {
        		if(BaseApplication.getInstance()!=null){
        			if(BaseApplication.getInstance().appModel!=null){
        				
        				BaseApplication.getInstance().appModel.ClearData();
        				BaseApplication.getInstance().appModel 
        				= null;
        			}
        		}
        	} catch (Exception e) {
				e.printStackTrace();
			}
        } else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
        }
    }

}
