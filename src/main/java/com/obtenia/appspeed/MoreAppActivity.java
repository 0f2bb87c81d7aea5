/*
 * Shows a paged list of apps with a swipeable banner strip above it. Both are fetched from models
 * on worker threads, and each result is handled on the main thread through a Handler. List pages
 * come from MoreAppsModel.requestMore via initData; pull-to-refresh restarts at page 1 and
 * load-more asks for the next page. Row buttons decide off the main thread whether to launch,
 * install or queue a download, and report through downloadhandler. Banners advance by fling or by
 * an 8-second timer thread, and both paths share currentPage and showNext. One progress dialog
 * field is shared by list loads, banner loads and download clicks, and whichever handler runs
 * first dismisses it.
 */
package com.obtenia.appspeed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.obtenia.appspeed.data.BannerData;
import com.obtenia.appspeed.data.MoreAppData;
import com.obtenia.appspeed.model.AppDownloadDBModel;
import com.obtenia.appspeed.model.BannerModel;
import com.obtenia.appspeed.model.MoreAppsModel;
import com.obtenia.base.BaseData;
import com.obtenia.base.utils.BmpUtils;
import com.obtenia.base.utils.Config;
import com.obtenia.base.utils.DateUtils;
import com.obtenia.base.utils.FileUtils;
import com.obtenia.base.utils.Utils;
import com.obtenia.base.view.AsyncImageLoaderDrawable;
import com.obtenia.base.view.InfoDialog;
import com.obtenia.base.view.ViewFactory;
import com.obtenia.base.view.XListView;

import java.io.File;
import java.util.ArrayList;

public class MoreAppActivity extends Activity implements GestureDetector.OnGestureListener,
		View.OnTouchListener,XListView.IXListViewListener {

	/**
	 * Set in onCreate and used as the Context for dialogs, toasts and intents from the listeners
	 * and handlers.
	 */
	public static Context context;
	private ListAppViewAdapter listAdapter = null;
	/**
	 * Backing data for listAdapter; handler appends each loaded page and onRefresh clears it.
	 */
	private ArrayList<BaseData> list = new ArrayList<BaseData>();
	private ProgressDialog mProgress = null;
	/**
	 * Cleared in onDestroy to end the banner timer loop.
	 */
	private boolean isRun = true;
	private XListView listView;
	private ViewFlipper viewFlipper;
	private LinearLayout radioLayout;
	private AsyncImageLoaderDrawable imgLoader;
	private GestureDetector mGestureDetector;
	/**
	 * Minimum horizontal travel in pixels for a fling to change banner; with the velocity floor at
	 * zero, any nonzero horizontal velocity qualifies.
	 */
	private static final int FLING_MIN_DISTANCE = 50;
	private static final int FLING_MIN_VELOCITY = 0;
	/**
	 * Index of the banner shown, kept in step with viewFlipper and used to pick the indicator and
	 * the link adclick opens.
	 */
	private int currentPage = 0;
	/**
	 * Direction of the last fling; the timer keeps advancing that way.
	 */
	private boolean showNext = true;
	private MoreAppsModel mModel = null;
	private BannerModel bModel = null;

	/**
	 * One indicator per banner, where a disabled indicator marks the current page. Null until
	 * banners load, which the displayRadio methods check.
	 */
	private ImageView[] radio = null;
	private ImageView[] ads = null;

	private Handler handler = new Handler() {

		// Runs after each list request; a page's items are appended after earlier ones, so page 2
		// adds below page 1.
		public void handleMessage(Message msg) {
			closeProgress();
			if (mModel.isSuccess) {
				if (mModel.Count() > 0) {
					for (int i = 0; i < mModel.Count(); i++) {
						BaseData bd = mModel.GetData(i);
						list.add(bd);
					}
					listAdapter.notifyDataSetChanged();
				} else {
					// A successful request with zero items shows a toast that there is nothing
					// more.
					InfoDialog.showLongToast(context, "亲，已无更多内容，敬请期待!");
				}
			} else {
				InfoDialog.showLongToast(context, "亲，网络不给力，请重试!");
			}
			// Stops the pull-refresh and load-more indicators in every outcome, failure included.
			onLoad();
		}
	};

	/**
	 * The ADD_DOWNLOAD codes are the results of a queue attempt. A code of -1, sent after launching or
	 * installing, shows no toast, but it still closes the progress dialog and redraws the list.
	 */
	private Handler downloadhandler = new Handler() {

		public void handleMessage(Message msg) {
			closeProgress();
			switch (msg.what) {
			case AppDownloadDBModel.ADD_DOWNLOAD_SUCC:
				InfoDialog.showToast(getApplicationContext(), "成功添加到下载队列中!");
				break;
			case AppDownloadDBModel.ADD_DOWNLOAD_ERROR:
				InfoDialog.showToast(getApplicationContext(), "添加到下载队列失败，请重试!");
				break;
			case AppDownloadDBModel.ADD_DOWNLOAD_ED:
				InfoDialog.showToast(getApplicationContext(), "已经添加到下载队列中!");
				break;
			case AppDownloadDBModel.ADD_DOWNLOAD_NOSDCARD:
				InfoDialog.showToast(getApplicationContext(), "请插入内存卡后，请重试!");
				break;
			case AppDownloadDBModel.ADD_DOWNLOAD_NOMEMORY:
				InfoDialog.showToast(getApplicationContext(), "内存不足，请清除内存后重试!");
				break;
			}

			// Redraw so rows reflect any launch, install or queue change.
			listAdapter.notifyDataSetChanged();
		}

	};

	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(context, AppInfoActivity.class);
			// Rows are indexed one below the adapter position, so position 1 reads the first
			// element of list. The chosen item is handed to AppInfoActivity through the
			// application object.
			BaseApplication.getInstance().appData = (MoreAppData) list.get(position-1);
			startActivity(intent);
		}
	};

	/**
	 * The view id is read as an index into list. The checks run in a fixed order: an installed app
	 * is launched; an apk already in the download folder opens the installer; an app that is
	 * downloading or already downloaded reports ADD_DOWNLOAD_ED. Only otherwise is a download queued.
	 */
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Shown on the main thread before the worker starts; downloadhandler closes it.
			mProgress = InfoDialog.showProgress(context, "", "添加到下载列表中...",
					false, false, null);
			final int id = v.getId();
			new Thread() {
				public void run() {
					if (id < list.size()) {
						MoreAppData md = (MoreAppData) list.get(id);
						int ret;
						if (Utils.isInstall(getApplicationContext(),
								md.pkgname)) {
							Utils.launchApp(getApplicationContext(),
									md.pkgname);
							downloadhandler.sendEmptyMessage(-1);
						} else if (FileUtils.fileIsExists(Utils.getSDCardPath()
								+ Config.downloadFile + md.pkgname + ".apk")) {
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction(Intent.ACTION_VIEW);
							Uri uri = Uri.fromFile(new File(Utils
									.getSDCardPath()
									+ Config.downloadFile
									+ md.pkgname + ".apk"));
							intent.setDataAndType(uri,
									"application/vnd.android.package-archive");
							startActivity(intent);
							downloadhandler.sendEmptyMessage(-1);
						} else if (BaseApplication.getInstance().getDownload()
								.isDownloading(md.pkgname)) {
							downloadhandler.sendEmptyMessage(AppDownloadDBModel.ADD_DOWNLOAD_ED);
						} else if (BaseApplication.getInstance().getDownload()
								.isDownloaded(md.pkgname)) {
							downloadhandler.sendEmptyMessage(AppDownloadDBModel.ADD_DOWNLOAD_ED);
						} else {
							// The icon is saved once per package as a jpg, and that path is passed
							// to addDownload with the item.
							Bitmap bmp = BmpUtils.drawableToBitmap(md.icon);
							if (!FileUtils.fileIsExists(Utils.getSDCardPath()
									+ Config.downloadIcon + md.pkgname + ".jpg")) {
								BmpUtils.saveMyBitmap(Utils.getSDCardPath()
										+ Config.downloadIcon + md.pkgname + ".jpg", bmp,
										1, 100);
							}
							ret = BaseApplication
									.getInstance()
									.addDownload(
											md.url,
											md.name,
											md.size,
											Utils.getSDCardPath()
													+ Config.downloadIcon
													+ md.pkgname + ".jpg",
											md.pkgname);
							// The returned code selects downloadhandler's toast; a code it does
							// not list only closes the dialog and redraws.
							downloadhandler.sendEmptyMessage(ret);
						}
					}
				}
			}.start();
		}
	};

	private void initData(final int page) {
		// Only the first page shows the blocking dialog.
		if (page == 1) {
			mProgress = InfoDialog.showProgress(context, "", "正在获取专题信息...",
					false, false, null);
		}
		new Thread() {
			public void run() {
				// The worker gets a Looper for the request and quits it after posting the result,
				// so the thread can end.
				Looper.prepare();
				mModel.requestMore(page);
				// handler reads the result from mModel on the main thread.
				handler.sendEmptyMessage(1);
				Looper.myLooper().quit();
			}
		}.start();
	}

	private void closeProgress() {
		try {
			// Nulling after dismiss makes a second call do nothing; any exception from dismiss is
			// printed and swallowed.
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before anything else so that the listeners and handlers created below see the
		// activity.
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moreapp);
		BaseApplication.getInstance().appendActivity(this);
		listView = (XListView) findViewById(R.id.applist);
		listView.setPullLoadEnable(true);
		radioLayout = (LinearLayout) findViewById(R.id.adline);
		imgLoader = new AsyncImageLoaderDrawable();
		mModel = new MoreAppsModel();
		bModel = new BannerModel();
		// Started before listAdapter and viewFlipper are assigned. bannerhandler uses both, and
		// this works because its message is handled on the main thread only after onCreate
		// returns.
		initBanner();

		Button back = (Button) findViewById(R.id.backBtn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listAdapter = new ListAppViewAdapter(context, list, click);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(clickListener);
		listView.setFocusable(true);
		listAdapter.notifyDataSetChanged();
		listView.setXListViewListener(this);
		
		initData(1);

		viewFlipper = (ViewFlipper) findViewById(R.id.adview);
		mGestureDetector = new GestureDetector(this);
		viewFlipper.setOnTouchListener(this);
		// Because onDown returns false, the flipper's own touch handling must consume ACTION_DOWN
		// for the rest of the gesture to reach onTouch. Being long-clickable, and clickable
		// through adclick, does that.
		viewFlipper.setLongClickable(true);
		viewFlipper.setOnClickListener(adclick);
		displayRadio_select(currentPage);
		// Starts the 8-second banner timer, which runs until onDestroy clears isRun.
		thread.start();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Redraw on return so rows reflect installs or downloads done elsewhere.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}
	protected void onDestroy() {
		// Cleared first so the timer loop exits at its next check.
		isRun = false;
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);
		imgLoader.clear();
		listAdapter.clean();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean isConsumed = false;
		// A leftward swipe, where the start x is more than 50 px right of the end x, shows the
		// next banner; a rightward swipe shows the previous one.
		if ((e1.getX() - e2.getX() > FLING_MIN_DISTANCE)
				&& (Math.abs(velocityX) > FLING_MIN_VELOCITY)) {
			showNextView();
			showNext = true;
			isConsumed = true;
		} else if ((e2.getX() - e1.getX() > FLING_MIN_DISTANCE)
				&& (Math.abs(velocityX) > FLING_MIN_VELOCITY)) {
			showPreviousView();
			showNext = false;
			isConsumed = true;
		}
		return isConsumed;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	private void showNextView() {
		// With one banner or none, nothing moves.
		if (bModel.Count() > 1) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			viewFlipper.showNext();

			// Wraps forward: with 3 banners, page 2 becomes 3, which equals the child count, so
			// indicator 2 is released and page 0 is selected.
			currentPage++;
			if (currentPage == viewFlipper.getChildCount()) {
				displayRadio_normal(currentPage - 1);
				currentPage = 0;
				displayRadio_select(currentPage);
			} else {
				displayRadio_select(currentPage);
				displayRadio_normal(currentPage - 1);
			}
		}
	}

	private void showPreviousView() {
		if (bModel.Count() > 1) {
			displayRadio_select(currentPage);

			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			viewFlipper.showPrevious();

			// Wraps backward: page 0 becomes -1, so indicator 0 is released and the last page,
			// child count minus 1, is selected.
			currentPage--;
			if (currentPage == -1) {
				displayRadio_normal(currentPage + 1);
				currentPage = viewFlipper.getChildCount() - 1;
				displayRadio_select(currentPage);
			} else {
				displayRadio_select(currentPage);
				displayRadio_normal(currentPage + 1);
			}
		}
	}

	private View.OnClickListener adclick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Skips a page index that has no banner data, such as before banners load.
			if(currentPage<bModel.Count()){
				BannerData bd = (BannerData) bModel.GetData(currentPage);
				Utils.openUrl(bd.url, context);
			}
		}
	};

	// Advances the banner every 8 seconds while the activity is alive
	Thread thread = new Thread() {
		public void run() {
			while (isRun) {
				try {
					Thread.sleep(8 * 1000);
					Message msg = new Message();
					// Code 11 is the only case mHandler acts on.
					msg.what = 11;
					mHandler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void displayRadio_select(int id) {
		// Only the upper bound is checked; every caller passes an id of zero or above.
		if (radio != null && id < radio.length) {
			radio[id].setEnabled(false);
		}
	}

	private void displayRadio_normal(int id) {
		if (radio != null && id < radio.length) {
			radio[id].setEnabled(true);
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				// Continues in the direction of the last fling, forward by default.
				if (showNext) {
					showNextView();
				} else {
					showPreviousView();
				}
				break;
			}
		}
	};

	private void initBanner() {
		new Thread() {
			public void run() {
				Looper.prepare();
				bModel.requestBanner();
				bannerhandler.sendEmptyMessage(1);
				Looper.myLooper().quit();
			}
		}.start();
	}

	private Handler bannerhandler = new Handler() {

		public void handleMessage(Message msg) {
			closeProgress();
			if (bModel.isSuccess) {
				if (bModel.Count() > 0) {
					// Builds one indicator and one image view per banner in banner order, so index
					// i in radio, ads and the flipper all refer to banner i. Indicator 0 starts
					// disabled to match currentPage 0.
					radio = new ImageView[bModel.Count()];
					ads = new ImageView[bModel.Count()];
					for (int i = 0; i < bModel.Count(); i++) {
						final BannerData bd = (BannerData) bModel.GetData(i);

						radio[i] = ViewFactory
								.getImageViewEx(getApplicationContext());
						radio[i].setImageResource(R.drawable.line_bg);
						if (i == 0) {
							radio[i].setEnabled(false);
						} else {
							radio[i].setEnabled(true);
						}
						radioLayout.addView(radio[i]);

						ads[i] = ViewFactory
								.getImageView(getApplicationContext());
						imgLoader.loadDrawable(bd.img,
								new AsyncImageLoaderDrawable.ImageCallback() {

									public void imageLoaded(
											Drawable imageDrawable,
											String imageUrl) {
										if (imageDrawable != null) {
											// The callback receives only the URL, so the slot is
											// found by matching it against each banner; the first
											// banner with that URL gets the image.
											for (int i = 0; i < bModel.Count(); i++) {
												BannerData bdd = (BannerData) bModel
														.GetData(i);
												if (imageUrl.equals(bdd.img)) {
													ads[i].setImageDrawable(imageDrawable);
													break;
												}
											}
										} 
									}
								});
						viewFlipper.addView(ads[i]);
					}
					listAdapter.notifyDataSetChanged();
				}
			} 
		}
	};

	@Override
	public void onRefresh() {
		list.clear();
		listAdapter.notifyDataSetChanged();
		listAdapter.clean();
		// Reset so that load-more after a refresh continues on from page 1.
		mModel.curPage = 0;
		initData(1);
	}

	@Override
	public void onLoadMore() {
		// Asks for the page after mModel.curPage, so that field must track the last page loaded.
		initData(mModel.curPage+1);
	}
	
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Passes the current time to the list as its refresh time.
		listView.setRefreshTime(DateUtils.getNowDateEx());
	}
	
}
