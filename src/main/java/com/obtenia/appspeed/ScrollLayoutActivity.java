package com.obtenia.appspeed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtenia.base.DBModel;
import com.obtenia.base.view.OnViewChangeListener;
import com.obtenia.base.view.ScrollLayout;

/**
 * The guide shown on a new version: one page per child of the ScrollLayout, one indicator per page
 * (a disabled indicator is the selected one). startBtn records the version in "fshow" and closes.
 */
public class ScrollLayoutActivity extends Activity implements OnViewChangeListener {

	private ScrollLayout mScrollLayout;
	private ImageView[] mImageViews;
	private int mViewCount;
	private int mCurSel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scall);
		BaseApplication.getInstance().appendActivity(this);

		mScrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayout);
		LinearLayout llayout = (LinearLayout) findViewById(R.id.llayout);
		mViewCount = mScrollLayout.getChildCount();
		mImageViews = new ImageView[mViewCount];
		for (int i = 0; i < mViewCount; i++) {
			mImageViews[i] = (ImageView) llayout.getChildAt(i);
			mImageViews[i].setEnabled(true);
			mImageViews[i].setTag(i);
			mImageViews[i].setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mScrollLayout.snapToScreen((Integer) v.getTag());
				}
			});
		}
		mCurSel = 0;
		mImageViews[mCurSel].setEnabled(false);
		mScrollLayout.SetOnViewChangeListener(this);

		Button startBtn = (Button) findViewById(R.id.startBtn);
		startBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					DBModel.saveDBData(getApplicationContext(), "fshow", version);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				finish();
			}
		});
	}

	public void OnViewChange(int view) {
		mImageViews[mCurSel].setEnabled(true);
		mImageViews[view].setEnabled(false);
		mCurSel = view;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);
	}

}
