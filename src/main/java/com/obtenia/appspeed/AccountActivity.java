/*
 * Lists account entries: onCreate copies every item of a freshly initialised AccountModel into a
 * local list, clears the model and binds the copy to a ListAccountAdapter, while BaseApplication
 * tracks the activity from onCreate until onDestroy.
 */
package com.obtenia.appspeed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.obtenia.appspeed.model.AccountModel;
import com.obtenia.base.BaseData;

import java.util.ArrayList;

public class AccountActivity extends Activity {

	private ListView listView;
	/**
	 * Static reference to the most recently created instance, set in onCreate and handed to the
	 * adapter.
	 */
	public static Context context;
	private ArrayList<BaseData> list;
	private ListAccountAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AccountActivity.context = this;
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes before the layout
		// is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account);

		BaseApplication.getInstance().appendActivity(this);
		listView = (ListView) findViewById(R.id.accountlist);
		list = new ArrayList<BaseData>();

		AccountModel amodel = new AccountModel();
		amodel.initData(this.getApplicationContext());
		for (int i = 0; i < amodel.Count(); i++) {
			BaseData bd = amodel.GetData(i);
			list.add(bd);
		}
		// The adapter gets the copied list, so the entries stay listed whatever ClearData does to
		// the model.
		amodel.ClearData();

		listAdapter = new ListAccountAdapter(context, list);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();

		Button btn = (Button) findViewById(R.id.backBtn);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);
	}

}
