/*
 * Builds the main tabbed screen, with one child activity per tab and a RadioGroup that switches
 * tabs by tag. onCreate starts an update check on a background thread. It registers with
 * BaseApplication so exit() can later close every tracked activity. It also starts the app's
 * services. onResume may open the intro screen when the stored "fshow" value does not match the
 * installed version name. It may also offer the update dialog when oModel holds a download URL.
 * BACK and HOME both close all tracked activities.
 */
package com.obtenia.appspeed;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.obtenia.appspeed.model.OptModel;
import com.obtenia.base.DBModel;
import com.obtenia.base.utils.OnDialogClickListener;
import com.obtenia.base.utils.StringUtils;
import com.obtenia.base.utils.Utils;
import com.obtenia.base.view.InfoDialog;
import com.obtenia.jgservice.service.AppService;
import com.obtenia.jgservice.service.TimeService;
import com.obtenia.jgservice.utils.JGUtils;

/**
 * Main screen with five tabs. The static instance lets other classes reach the running instance.
 */
public class AppspeedActivity extends TabActivity  implements RadioGroup.OnCheckedChangeListener {

    /**
     * These tags link the tabs added in setupIntent to the radio ids handled in onCheckedChanged
     * and to showPic.
     */
    private final static String TAB_TAG_HOME       = "tab_tag_home";
    private final static String TAB_TAG_SCREEN    = "tab_tag_screen";
    private final static String TAB_TAG_NEWS    = "tab_tag_news";
    private final static String TAB_TAG_SET   = "tab_tag_set";
    private final static String TAB_TAG_DOWNLOAD   = "tab_tag_download";

    private Intent mHomeIntent;
    private Intent mScreenIntent;
    private Intent mNewsIntent;
    private Intent mDownloadIntent;
    private Intent mSetIntent;

    private TabHost mTabHost;
    /**
     * Set in onCreate and again in each onResume.
     */
    public static AppspeedActivity instance = null;
    private RadioGroup mainTab;
    private OptModel oModel = null;
    /**
     * While true, onResume may launch ScrollLayoutActivity when the stored version check fails.
     */
    public boolean isShowFlag = true;
    private RadioButton rBtn1, rBtn2, rBtn3, rBtn4, rBtn5;

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        instance = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        oModel = new OptModel();
        // 更新版本
        update();

        mainTab = (RadioGroup) findViewById(R.id.main_tab);
        mainTab.setOnCheckedChangeListener(this);

        // The activity joins the application's list, so exit() can finish it along with the
        // others.
        BaseApplication.getInstance().appendActivity(this);

        // setupIntent builds tab specs from the intents this fills, so the two calls must run in
        // this order.
        prepareIntent();
        setupIntent();
        rBtn1 = (RadioButton)findViewById(R.id.radio_button0);
        rBtn2 = (RadioButton)findViewById(R.id.radio_button1);
        rBtn3 = (RadioButton)findViewById(R.id.radio_button2);
        rBtn4 = (RadioButton)findViewById(R.id.radio_button3);
        rBtn5 = (RadioButton)findViewById(R.id.radio_button4);
        // These click handlers only move the focus background. Switching tabs is done by
        // onCheckedChanged when the radio check changes.
        rBtn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rBtn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.focus));
                rBtn2.setBackgroundDrawable(null);
                rBtn3.setBackgroundDrawable(null);
                rBtn4.setBackgroundDrawable(null);
                rBtn5.setBackgroundDrawable(null);
            }
        });
        rBtn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rBtn1.setBackgroundDrawable(null);
                rBtn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.focus));
                rBtn3.setBackgroundDrawable(null);
                rBtn4.setBackgroundDrawable(null);
                rBtn5.setBackgroundDrawable(null);
            }
        });
        rBtn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rBtn1.setBackgroundDrawable(null);
                rBtn2.setBackgroundDrawable(null);
                rBtn3.setBackgroundDrawable(getResources().getDrawable(R.drawable.focus));
                rBtn4.setBackgroundDrawable(null);
                rBtn5.setBackgroundDrawable(null);
            }
        });
        rBtn4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rBtn1.setBackgroundDrawable(null);
                rBtn2.setBackgroundDrawable(null);
                rBtn3.setBackgroundDrawable(null);
                rBtn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.focus));
                rBtn5.setBackgroundDrawable(null);
            }
        });
        rBtn5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rBtn1.setBackgroundDrawable(null);
                rBtn2.setBackgroundDrawable(null);
                rBtn3.setBackgroundDrawable(null);
                rBtn4.setBackgroundDrawable(null);
                rBtn5.setBackgroundDrawable(getResources().getDrawable(R.drawable.focus));
            }
        });
        try {
            // An intent extra "show" equal to "pic" opens the screen tab. It runs after the tabs
            // and buttons exist, because showPic uses them.
            String show = this.getIntent().getStringExtra("show");
            if (!StringUtils.isEmpty(show) && show.equals("pic")) {
                showPic();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Intent service = new Intent(AppspeedActivity.this,SpeedService.class);
        startService(service);
        Intent time = new Intent(AppspeedActivity.this,TimeService.class);
        startService(time);
        // Blocks the calling thread for one second after starting the two services, before the
        // AppService check.
        try {
            Thread.sleep(1000);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        // The check matches the service by its full class name. AppService is started only when
        // the check reports it not running.
        boolean isRun = JGUtils.isServiceRunning(this,"com.obtenia.jgservice.service.AppService");
        if(!isRun){
            Intent app = new Intent(AppspeedActivity.this,AppService.class);
            startService(app);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // keyguard window type, so the HOME key reaches onKeyDown; from Android 4.0 (API 14) the
        // type can't change once the window is added, and the attempt crashes the screen
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
        super.onAttachedToWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK and HOME are consumed, since true is returned after exit(). Other keys go to the
        // default handling.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 回退键
            exit();
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {// HOME键
            exit();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onDestory() {
        super.onDestroy();
        instance = null;
        BaseApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The stored "fshow" value is compared with the installed versionName. If it is empty
            // or different and isShowFlag is set, the intro activity opens.
            final String version = DBModel.getDBData(getApplicationContext(), "fshow");
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            if (StringUtils.isEmpty(version) || !info.versionName.equals(version)) {
                if (isShowFlag) {
                    Intent intent = new Intent(this, ScrollLayoutActivity.class);
                    startActivity(intent);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        instance = this;
        // A non-empty download URL shows the update prompt. Once doThing runs, for either button,
        // durl is cleared so later resumes skip the prompt.
        if (!StringUtils.isEmpty(oModel.durl)) {
            InfoDialog.showUpdateDialog(this, "亲，有最新版本，是否要升级？", new OnDialogClickListener() {

                public void doThingByView(int afterFlag, int options, View content) {

                }

                public void doThing(int afterFlag, int optionType, String content) {
                    // 0: confirm button
                    if (afterFlag == 0) {
                        Utils.openUrl(oModel.durl, AppspeedActivity.this);
                    }
                    oModel.durl = null;
                }
            }, 1);
        }
    }

    private void prepareIntent() {
        mHomeIntent = new Intent(this, HomeActivity.class);
        mNewsIntent = new Intent(this, NewsActivity.class);
        mScreenIntent = new Intent(this, ScreenActivity.class);
        mDownloadIntent = new Intent(this, DownloadActivity.class);
        mSetIntent = new Intent(this, SettingActivity.class);
    }

    private void setupIntent() {
        this.mTabHost = getTabHost();

        this.mTabHost.addTab(buildTabSpec(TAB_TAG_HOME, 0, R.drawable.icon_home, this.mHomeIntent));
        this.mTabHost.addTab(buildTabSpec(TAB_TAG_SCREEN, 0, R.drawable.icon_jt, this.mScreenIntent));
        this.mTabHost.addTab(buildTabSpec(TAB_TAG_NEWS, 0, R.drawable.icon_zx, this.mNewsIntent));
        this.mTabHost.addTab(buildTabSpec(TAB_TAG_SET, 0, R.drawable.icon_sz, this.mSetIntent));
        this.mTabHost.addTab(buildTabSpec(TAB_TAG_DOWNLOAD, 0, R.drawable.icon_xzgl, this.mDownloadIntent));
    }

    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
        // Every tab gets an empty label and only an icon. The resLabel argument is not read.
        return this.mTabHost.newTabSpec(tag).setIndicator("", getResources().getDrawable(resIcon)).setContent(content);
    }

    /**
     * Maps each radio id to its tab tag. Unknown ids leave the current tab unchanged.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radio_button0:
                this.mTabHost.setCurrentTabByTag(TAB_TAG_HOME);
                break;
            case R.id.radio_button1:
                this.mTabHost.setCurrentTabByTag(TAB_TAG_SCREEN);
                break;
            case R.id.radio_button2:
                this.mTabHost.setCurrentTabByTag(TAB_TAG_NEWS);
                break;
            case R.id.radio_button3:
                this.mTabHost.setCurrentTabByTag(TAB_TAG_SET);
                break;
            case R.id.radio_button4:
                this.mTabHost.setCurrentTabByTag(TAB_TAG_DOWNLOAD);
                break;
            default:
                break;
        }
    }

    /**
     * Finishes every activity registered with BaseApplication, newest first.
     */
    public void exit() {
        BaseApplication.getInstance().finishActivity();
    }

    public void showPic() {
        try {
            mTabHost.setCurrentTabByTag(TAB_TAG_SCREEN);
            // Checking rBtn2 also fires onCheckedChanged, which selects the same screen tab again.
            rBtn2.setChecked(true);
            rBtn1.setBackgroundDrawable(null);
            rBtn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.focus));
            rBtn3.setBackgroundDrawable(null);
            rBtn4.setBackgroundDrawable(null);
            rBtn5.setBackgroundDrawable(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDialogExt() {
        Intent intent = new Intent(this, DialogActivity.class);
        // The activity is started with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void update() {
        // requestUpdate runs off the main thread. After it returns, message 0 is posted to the
        // handler.
        new Thread() {

            @Override
            public void run() {
                oModel.requestUpdate(getApplicationContext());
                handler.sendEmptyMessage(0);
            }

        }.start();
    }


}
