/*
 * Shows details of the app held in BaseApplication.appData and lets the user launch, install or
 * queue it for download. initView fills the text fields, rating stars and download button, and
 * loads the icon and screenshots through AsyncImageLoaderDrawable callbacks. A button tap shows a
 * progress dialog and runs a worker thread. That thread re-checks the app's state and posts a
 * result code to downloadhandler, which closes the dialog and shows a toast for the listed
 * ADD_DOWNLOAD codes.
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
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtenia.appspeed.data.MoreAppData;
import com.obtenia.appspeed.model.AppDownloadDBModel;
import com.obtenia.base.utils.BmpUtils;
import com.obtenia.base.utils.Config;
import com.obtenia.base.utils.FileUtils;
import com.obtenia.base.utils.StringUtils;
import com.obtenia.base.utils.Utils;
import com.obtenia.base.view.AsyncImageLoaderDrawable;
import com.obtenia.base.view.InfoDialog;
import com.obtenia.base.view.ViewFactory;

import java.io.File;
import java.io.IOException;

public class AppInfoActivity extends Activity {
	
	private MoreAppData appData = null;
	private AsyncImageLoaderDrawable imgLoader;

	public static Context context;

	/**
	 * Set on the main thread when a tap starts work and cleared by closeProgress, so a second
	 * dismiss is skipped.
	 */
	private ProgressDialog mProgress = null;
	
	private Handler downloadhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The dialog is closed for every message, including codes with no toast case.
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
		}
		
	};    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppInfoActivity.context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appinfo);

        BaseApplication.getInstance().appendActivity(this);
        imgLoader = new AsyncImageLoaderDrawable();
		
		Button back = (Button) findViewById(R.id.backBtn);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		// Without app data there is nothing to show, so the screen closes at once.
		appData = BaseApplication.getInstance().appData;
		if(appData != null) {
			initView();
		} else {
			finish();
		}
	}
	
	private void initView() {
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(appData.name);
		
		ImageView icon = (ImageView)findViewById(R.id.iconImg);
		if(appData.icon == null) {
			// The icon field takes the loader's return value now and is overwritten by the
			// callback when the drawable arrives, even with null; the view is updated only for a
			// non-null drawable.
			appData.icon = imgLoader.loadDrawable(appData.iconurl, new AsyncImageLoaderDrawable.ImageCallback() {

				public void imageLoaded(Drawable imageDrawable, String imageUrl) {  
					appData.icon = imageDrawable;
					if(imageDrawable != null) {
						ImageView ticon = (ImageView)findViewById(R.id.iconImg);
						ticon.setBackgroundDrawable(imageDrawable);
					}
				}
    			
            });
        } else {
        	icon.setBackgroundDrawable(appData.icon);
        }
		
		TextView name = (TextView)findViewById(R.id.txtTitle);
		name.setText(appData.name);
		
		TextView dcount = (TextView)findViewById(R.id.txtDownload);
		dcount.setText("下载:"+appData.count);
		
		TextView size = (TextView)findViewById(R.id.txtSize);
		size.setText("大小:"+ StringUtils.formatSize(appData.size));
		
		TextView type = (TextView)findViewById(R.id.txtType);
		type.setText("类型:"+appData.type);
		
		TextView time = (TextView)findViewById(R.id.txtTime);
		time.setText("时间:"+appData.time);
		
		TextView desc = (TextView)findViewById(R.id.infoText);
		desc.setText(appData.desc);
		
		ImageView s1 = (ImageView)findViewById(R.id.s1);
		ImageView s2 = (ImageView)findViewById(R.id.s2);
		ImageView s3 = (ImageView)findViewById(R.id.s3);
		ImageView s4 = (ImageView)findViewById(R.id.s4);
		ImageView s5 = (ImageView)findViewById(R.id.s5);
		
		TextView grade = (TextView)findViewById(R.id.txtBig);
		grade.setText(Integer.toString(appData.grade));
		
		// All five start as star2, so a grade of 0 or one outside 0 to 10 leaves them that way.
		s1.setImageResource(R.drawable.star2);
		s2.setImageResource(R.drawable.star2);
		s3.setImageResource(R.drawable.star2);
		s4.setImageResource(R.drawable.star2);
		s5.setImageResource(R.drawable.star2);
		
		// Each full pair of grade points gives one star1 from the left, an odd leftover point
		// gives a star3 next, and the rest stay star2; e.g. grade 7 gives star1 on s1 to s3, star3
		// on s4 and star2 on s5.
		switch(appData.grade) {
		case 0:
			break;
		case 1:
			s1.setImageResource(R.drawable.star3);
			s2.setImageResource(R.drawable.star2);
			s3.setImageResource(R.drawable.star2);
			s4.setImageResource(R.drawable.star2);
			s5.setImageResource(R.drawable.star2);
			break;
		case 2:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star2);
			s3.setImageResource(R.drawable.star2);
			s4.setImageResource(R.drawable.star2);
			s5.setImageResource(R.drawable.star2);
			break;
		case 3:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star3);
			s3.setImageResource(R.drawable.star2);
			s4.setImageResource(R.drawable.star2);
			s5.setImageResource(R.drawable.star2);
			break;
		case 4:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);
			s3.setImageResource(R.drawable.star2);
			s4.setImageResource(R.drawable.star2);
			s5.setImageResource(R.drawable.star2);
			break;
		case 5:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);
			s3.setImageResource(R.drawable.star3);
			s4.setImageResource(R.drawable.star2);
			s5.setImageResource(R.drawable.star2);
			break;
		case 6:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);
			s3.setImageResource(R.drawable.star1);
			s4.setImageResource(R.drawable.star2);
			s5.setImageResource(R.drawable.star2);
			break;
		case 7:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);
			s3.setImageResource(R.drawable.star1);
			s4.setImageResource(R.drawable.star3);
			s5.setImageResource(R.drawable.star2);
			break;
		case 8:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);
			s3.setImageResource(R.drawable.star1);
			s4.setImageResource(R.drawable.star1);
			s5.setImageResource(R.drawable.star2);
			break;
		case 9:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);
			s3.setImageResource(R.drawable.star1);
			s4.setImageResource(R.drawable.star1);
			s5.setImageResource(R.drawable.star3);
			break;
		case 10:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);
			s3.setImageResource(R.drawable.star1);
			s4.setImageResource(R.drawable.star1);
			s5.setImageResource(R.drawable.star1);
			break;
		}
		
		// Screenshots load independently. Each non-null drawable is appended to the imglists row
		// when its callback runs, so images appear in callback order, and a failure to start one
		// URL is logged without stopping the others.
		for(int i = 0; i< appData.imgs.size(); i++) {
			try{
				imgLoader.loadDrawable(appData.imgs.get(i), new AsyncImageLoaderDrawable.ImageCallback() {

					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						if(imageDrawable != null) {
							LinearLayout linear = (LinearLayout)findViewById(R.id.imglists);
							ImageView img = ViewFactory.getImageViewEx(getApplicationContext());
							img.setAdjustViewBounds(true);
							img.setPadding(0, 0, 5, 0);
							img.setImageDrawable(imageDrawable);
							linear.addView(img);
						}
					}
					
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		} 

		Button btn = (Button)findViewById(R.id.submit);
		// The label shows the first matching state: installed, APK file already in the download
		// folder, downloading, downloaded, otherwise downloadable.
		if (Utils.isInstall(this, appData.pkgname)) {
			btn.setText("启动");
		} else if(FileUtils.fileIsExists(Utils.getSDCardPath()+Config.downloadFile+appData.pkgname+".apk")){
			btn.setText("安装");
		} else if(BaseApplication.getInstance().getDownload().isDownloading(appData.pkgname)) {
			btn.setText("下载中");
		} else if(BaseApplication.getInstance().getDownload().isDownloaded(appData.pkgname)) {
			btn.setText("已下载");
		} else {
			btn.setText("下载");
		}
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mProgress = InfoDialog
						.showProgress(context, "",
								"添加到下载列表中...", false, false, null);
				new Thread() {
					@Override
					public void run() {       
						// At tap time the state is checked again, in the label's order but with a
						// path check before the file lookups, so the action follows the current
						// state rather than the label.
						MoreAppData md = appData;
						if (Utils.isInstall(getApplicationContext(), md.pkgname)) {
							Utils.launchApp(getApplicationContext(), md.pkgname);
							// -1 is sent, as after opening the installer, so the handler closes
							// the progress dialog.
							downloadhandler.sendEmptyMessage(-1);
						} else if (!isInDir(Utils.getSDCardPath() + Config.downloadFile,
								Utils.getSDCardPath() + Config.downloadFile + md.pkgname + ".apk")
								|| !isInDir(Utils.getSDCardPath() + Config.downloadIcon,
										Utils.getSDCardPath() + Config.downloadIcon + md.pkgname + ".jpg")) {
							// Reached when the APK or icon path built from pkgname resolves
							// outside its folder, e.g. a pkgname containing "../"; nothing is
							// written, opened or queued then.
							downloadhandler.sendEmptyMessage(AppDownloadDBModel.ADD_DOWNLOAD_ERROR);
						} else if (FileUtils.fileIsExists(Utils.getSDCardPath() + Config.downloadFile + md.pkgname + ".apk")) {
							// 安装包已存在
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction(Intent.ACTION_VIEW);
							Uri uri = Uri.fromFile(new File(Utils.getSDCardPath() + Config.downloadFile + md.pkgname + ".apk"));
							// The package-archive MIME type routes the file URI to the system
							// installer.
							intent.setDataAndType(uri,"application/vnd.android.package-archive");
							startActivity(intent);
							downloadhandler.sendEmptyMessage(-1);
						}else if(BaseApplication.getInstance().getDownload().isDownloading(md.pkgname)) {
							// Both already-downloading and already-downloaded report
							// ADD_DOWNLOAD_ED, so the same package is not queued twice.
							downloadhandler.sendEmptyMessage(AppDownloadDBModel.ADD_DOWNLOAD_ED);
						} else if(BaseApplication.getInstance().getDownload().isDownloaded(md.pkgname)) {
							downloadhandler.sendEmptyMessage(AppDownloadDBModel.ADD_DOWNLOAD_ED);
						} else {
							Bitmap bmp = BmpUtils.drawableToBitmap(md.icon);
							// The icon is saved as a JPEG in the icon folder only when none exists
							// yet; addDownload receives that path.
							if(!FileUtils.fileIsExists(Utils.getSDCardPath() + Config.downloadIcon+ md.pkgname + ".jpg")) {
								BmpUtils.saveMyBitmap(Utils.getSDCardPath() + Config.downloadIcon
										+ md.pkgname + ".jpg", bmp,
										1, 100);
							}
							int ret = BaseApplication.getInstance().addDownload(md.url,
									md.name, md.size, Utils.getSDCardPath()
											+ Config.downloadIcon
											+ md.pkgname
											+ ".jpg", md.pkgname);
							// addDownload's return value is passed straight through as the message
							// code, so it is meant to be one of the ADD_DOWNLOAD constants.
							downloadhandler.sendEmptyMessage(ret);
						}
					}

				}.start();
			}
		
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);
		// The loader is created per activity in onCreate and cleared with it here.
		imgLoader.clear();
	}

	/**
	 * Exceptions from dismiss, e.g. when the dialog's window is already gone, are logged and
	 * ignored.
	 */
	private void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when path, after resolving ".", ".." and links, lies inside dir; any IOException
	 * while resolving counts as outside.
	 */
	private static boolean isInDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps a sibling sharing the prefix from matching, e.g. dir
			// /sd/dl does not contain /sd/dl2/a.apk.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
}
