/*
 * The application singleton holds process-wide state. It keeps lazily built models for downloads
 * and for installed and sped-up apps, the list of open activities used for a full exit, the mobile
 * number stored in DBModel, and two HTTP clients. onCreate creates the download and icon folders
 * on the SD card, loads the mobile number, and builds both clients. Other classes reach it through
 * getInstance.
 */
package com.obtenia.appspeed;

import android.app.Activity;
import android.app.Application;

import com.obtenia.appspeed.data.MoreAppData;
import com.obtenia.appspeed.model.AppDownloadDBModel;
import com.obtenia.appspeed.model.AppDownloadListModel;
import com.obtenia.appspeed.model.AppModel;
import com.obtenia.base.BaseData;
import com.obtenia.base.DBModel;
import com.obtenia.base.utils.Config;
import com.obtenia.base.utils.FileUtils;
import com.obtenia.base.utils.StringUtils;
import com.obtenia.base.utils.Utils;
import com.obtenia.jgservice.utils.CustomerHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;

public class BaseApplication extends Application {
    /**
     * Set at the start of onCreate; getInstance returns null before then.
     */
    private static BaseApplication instance = null;
    public AppModel appModel = null;
    public AppModel appModelSpeed = null;
    private AppDownloadListModel dmodel = null;
    /**
     * Activities register here in onCreate; finishActivity empties the list.
     */
    private List<Activity> activitylist = new ArrayList<Activity>();
    public MoreAppData appData = null;
    public String mobileNo = "";

    public HttpClient dhttpClient = null;

    public HttpClient shttpClient = null;


    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();

        FileUtils.makeDir(Utils.getSDCardPath() + Config.downloadFile);
        FileUtils.makeDir(Utils.getSDCardPath() + Config.downloadIcon);
        mobileNo = DBModel.getDBData(this.getApplicationContext(), "mobileno");
        // A missing or empty stored number becomes "", so mobileNo is never left null by onCreate.
        if(StringUtils.isEmpty(mobileNo)){
            mobileNo="";
        }
        // The two clients get different arguments, 30000 and 40000, from CustomerHttpClient.
        dhttpClient = CustomerHttpClient.getHttpClient(30000);
        shttpClient = CustomerHttpClient.getHttpClient(40000);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The model is created and loaded on first use. addDownload builds it the same way, so
     * whichever runs first creates the one shared instance.
     */
    public AppDownloadListModel getDownload() {
        if (dmodel == null) {
            dmodel = new AppDownloadListModel();
            dmodel.initData(this.getApplicationContext());
        }
        return dmodel;
    }

    /**
     * Returns ADD_DOWNLOAD_NOSDCARD if the SD card is not ready and ADD_DOWNLOAD_NOMEMORY if fsize
     * exceeds the free space. Otherwise it returns the download model's result. Both checks run
     * before the model is created.
     */
    public int addDownload(String url, String name, long fsize, String bmpurl, String packname) {
        // -1 is replaced in every branch below, so callers never receive it from this method.
        int Errorcode = -1;
        if (!Utils.isSDCardReady()) {
            Errorcode = AppDownloadDBModel.ADD_DOWNLOAD_NOSDCARD;
        } else if (fsize > Utils.getAvilSDCardMemory()) {
            Errorcode = AppDownloadDBModel.ADD_DOWNLOAD_NOMEMORY;
        } else {
            if (dmodel == null) {
                dmodel = new AppDownloadListModel();
                dmodel.initData(this.getApplicationContext());
            }
            Errorcode = dmodel.addDownload(this.getApplicationContext(), url, name, fsize, bmpurl, packname);
        }
        return Errorcode;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     *
     * @Description: 获取已安装的应用程序
     * @return List<BaseData>
     */
    public List<BaseData> getAppList() {
        // The installed-app model is seeded with the sped-up list, so getAppListSpeed's model is
        // built first. Both are cached for later calls.
        if (appModel == null) {
            appModel = new AppModel();
            appModel.initAppData(this, getAppListSpeed());
        }
        return appModel.getDataList();
    }

    /**
     *
     * @Description: 获取已加速的应用程序
     * @return List<BaseData>
     */
    public List<BaseData> getAppListSpeed() {
        if (appModelSpeed == null) {
            appModelSpeed = new AppModel();
            appModelSpeed.initDB(this);
        }
        return appModelSpeed.getDataList();
    }

    public void appendActivity(Activity activity) {
        activitylist.add(activity);
    }

    public void removeActivity(Activity activity) {
        activitylist.remove(activity);
    }

    /**
     * Takes the last entry each time, so the most recently added activity finishes first. The loop
     * stops when the list is empty.
     */
    public void finishActivity() {
        while (activitylist.size() > 0) {
            Activity a = activitylist.get(activitylist.size() - 1);
            a.finish();
            activitylist.remove(a);
        }
    }

    public void setMobileNo(String no) {
        // A null or empty number is stored and kept as "".
        if (StringUtils.isEmpty(no)) {
            mobileNo = "";
            DBModel.saveDBData(this.getApplicationContext(), "mobileno", mobileNo);
        } else {
            mobileNo = no;
            DBModel.saveDBData(this.getApplicationContext(), "mobileno", no);
        }
    }
}
