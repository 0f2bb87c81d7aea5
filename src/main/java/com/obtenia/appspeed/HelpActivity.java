package com.obtenia.appspeed;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

/**
 * Shows the help page from the assets.
 */
public class HelpActivity extends Activity {

	private WebView webHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		BaseApplication.getInstance().appendActivity(this);

		webHelp = (WebView) findViewById(R.id.webHelp);
		webHelp.loadUrl("file:///android_asset/help.html");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);
	}

}
