/*
 * Fills the model with AppData entries, either from the device's installed apps or from rows
 * stored by AppDBModel. initDB also appends an "add" entry after the loaded rows.
 */
package com.obtenia.appspeed.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.obtenia.appspeed.R;
import com.obtenia.appspeed.data.AppData;
import com.obtenia.base.BaseData;
import com.obtenia.base.BaseModel;
import com.obtenia.base.utils.StringUtils;

import java.util.List;

public class AppModel extends BaseModel {

	public void initAppData(Context context, List<BaseData> list) {
		if (this.Count() > 0 ){
			this.ClearData();
		}

		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		for (PackageInfo pi : packs) {
			// Skips system apps, updated system apps and this app's own package.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
					&& (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
					&& "com.obtenia.appspeed".equals(pi.applicationInfo.packageName) == false){
				if (isGet(list, pi.applicationInfo.packageName) == false) {
					AppData ad = new AppData();
					ad.setName(pi.applicationInfo.loadLabel(pm).toString());
					ad.setPkgname(pi.applicationInfo.packageName);
					this.AddData(ad);
				}
			}
		}
	}

	public void initDB(Context context) {
		this.ClearData();
		AppDBModel db = new AppDBModel(context);
		Cursor myCursor = db.select();
		if (myCursor != null) {
			if (myCursor.moveToFirst()) {
				do {
					AppData ad = new AppData();
					// In the cursor from AppDBModel.select(), column 2 holds the label and column
					// 1 the package name.
					ad.setName(myCursor.getString(2));
					ad.setPkgname(myCursor.getString(1));
					this.AddData(ad);
				} while (myCursor.moveToNext());
			}
			myCursor.close();
		}
		db.close();
		// The add entry is appended only when at least one row was loaded, so an empty table
		// leaves the model empty.
		if (Count() > 0) {
			AppData ad = new AppData();
			ad.setName("我要添加");
			ad.setAdd(true);
			ad.setIcon(context.getResources().getDrawable(R.drawable.add_icon));
			this.AddData(ad);
		}
	}

	/**
	 * True when any element of list has a non-empty pkgname equal to pkg; every element must be an
	 * AppData for the cast.
	 */
	private boolean isGet(List<BaseData> list, String pkg) {
		boolean ret = false;
		for (int i = 0; i < list.size(); i++) {
			AppData ad = (AppData) list.get(i);
			if (StringUtils.isEmpty(ad.pkgname) == false && pkg.equals(ad.pkgname)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
}
