/*
 * Runs in the background to free memory by killing lower-importance processes while a listed app
 * is in front. It also offers a delayed screenshot, triggered by shaking the device, by tapping
 * its notification or by an intent extra. onCreate reads three on/off flags from stored settings,
 * registers the accelerometer, schedules the periodic update runnable, adds the floating corner
 * view and posts the notification. The runnable re-arms itself each time with the delay re-read
 * from settings. onDestroy undoes the listener, the schedule and the overlay, and the static
 * instance lets other classes reach the running service.
 */
package com.obtenia.appspeed;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.obtenia.appspeed.data.AppData;
import com.obtenia.appspeed.model.AccountModel;
import com.obtenia.appspeed.model.AppModel;
import com.obtenia.base.DBModel;
import com.obtenia.base.utils.DateUtils;
import com.obtenia.base.utils.ScreenShot;
import com.obtenia.base.utils.StringUtils;
import com.obtenia.base.utils.Utils;
import com.obtenia.base.view.InfoDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.List;

public class SpeedService extends Service implements SensorEventListener{
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service is
	 * running.
	 */
	private static SpeedService instance = null;
    /**
     * Minutes between update checks; stays 30 unless a stored "delay" value parses as an int.
     */
    private int delay = 30;
	private Handler timeHandler;
	/**
	 * Bytes, parsed from /proc/meminfo; stays 0 if reading it throws an IOException.
	 */
	private long totalMem = 0;
	private long availMem = 0;
	/**
	 * True while a screenshot is pending; blocks further triggers in startScreen and in the shake
	 * handler.
	 */
	private boolean isScreen = false;
	private SensorManager mSensorManager;
	private Vibrator vibrator;
	private SpotView sv = null;
	/**
	 * Notification id shared by showNotify and hideNotify so both address the same notification.
	 */
	public int index = 999;

	private boolean shakeOff = false;//震动截屏
	private boolean notifyOff = false;//通知栏截屏
	private boolean spotOff = false;//屏幕角标
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public static SpeedService getInstance(){
		return instance;
	}
	
	@Override
	public void onCreate() {
		instance = this;
		setForeground(true);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		
		totalMem = getTotalMemory(getApplicationContext());
		availMem = getAvailMemory(getApplicationContext());
		
		String s1 = DBModel.getDBData(getApplicationContext(), "s1");
		// Only a stored "1" turns shake-to-screenshot on, so a missing value leaves it off.
		if(StringUtils.isEmpty(s1) || !s1.equals("1")){
			shakeOff = true;
		}else{
			shakeOff = false;
		}
		
		String s2 = DBModel.getDBData(getApplicationContext(), "s2");
		if(StringUtils.isEmpty(s2) || !s2.equals("1")){
			notifyOff = true;
		}else{
			notifyOff = false;
		}
		
		// Unlike s1 and s2, this one defaults on: only a stored "0" hides the corner view.
		String s3 = DBModel.getDBData(getApplicationContext(), "s3");
		if(StringUtils.isEmpty(s3) || !s3.equals("0")){
			spotOff = false;
		}else{
			spotOff = true;
		}
		
        // Readings arrive in onSensorChanged until onDestroy unregisters the listener.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        
        // The timer is armed first; showTopView and showNotify each return early when their own
        // off flag is set.
        startInit();
        showTopView();
        showNotify();
	}

	@Override  
    public void onStart(Intent intent, int startId){    
		// Any non-empty "screen" extra starts a delayed screenshot, as the notification's
		// PendingIntent supplies; other starts do nothing here.
		if(intent!=null){
			Bundle b = intent.getExtras();
			if(b!=null){
				String screen = b.getString("screen");
				if(!StringUtils.isEmpty(screen)){
					startScreen();
				}
			}
		}
	}
	
	private void startInit(){
        try{
        	// A missing or non-numeric stored delay throws here and leaves the current value (30
        	// at first) in place.
        	delay = Integer.parseInt(DBModel.getDBData(getApplicationContext(), "delay"));
        }catch(Exception ex){
        	ex.printStackTrace();
        }
        
        timeHandler = new Handler();
        // delay is in minutes: 30 becomes 30*60*1000 = 1,800,000 ms; the product is an int, so it
        // holds only up to 35791 minutes.
        timeHandler.postDelayed(update, delay*60*1000);
	}
	
	@Override
	public void onDestroy() {
		// Cleared first so getInstance callers stop reaching this service while it tears down.
		instance = null;
		super.onDestroy();
		
		mSensorManager.unregisterListener(this);
		
		timeHandler.removeCallbacks(update);
		
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // getParent is non-null only while the view is attached, so nothing is removed when the
        // overlay was never added, as with spotOff set.
        if(sv !=null && sv.getParent() != null){
	        wm.removeView(sv);
        }
	}

	/**
	 * Frees memory only when the app in front has a package listed in AppModel's stored data, then
	 * schedules itself again whether or not it matched.
	 */
	private Runnable update = new Runnable() {

		@Override
		public void run() {
			
            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);  
            // Only the top task is requested; its top activity's package is compared against each
            // stored entry, and entries with an empty package name are skipped.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);  
            ComponentName cn = taskInfo.get(0).topActivity;  
            
            AppModel appModelSpeed = new AppModel();
            appModelSpeed.initDB(SpeedService.this);
            for(int i=0;i<appModelSpeed.Count();i++){
            	AppData ad = (AppData) appModelSpeed.GetData(i);
            	if(StringUtils.isEmpty(ad.pkgname)) continue;
            	if(ad.pkgname.equals(cn.getPackageName())){
		            // Calls the outer update method, not this runnable; the break means memory is
		            // freed at most once per tick.
		            update();
		            break;
            	}
            }
			
			try{
	        	delay = Integer.parseInt(DBModel.getDBData(getApplicationContext(), "delay"));
	        }catch(Exception ex){
	        	ex.printStackTrace();
	        	// Unlike startInit, a bad stored value here resets delay to 30.
	        	delay = 30;
	        }
			
			// Re-posting keeps the cycle going; removeCallbacks in onDestroy is what ends it.
			timeHandler.postDelayed(this, delay*60*1000);
		}};
	
	/**
	 * Measures available memory before and after clearRom and, when it rose, toasts and records
	 * the gain as a percent of total memory. Example: with 1,000 MB total, 100 MB free before and
	 * 150 after, (50*100)/1000 gives 5, so it reports 5% and 50 MB. A gain under 1% truncates to
	 * 0, and only the freed size is reported.
	 */
	public void update(){
		totalMem = getTotalMemory(getApplicationContext());
		availMem = getAvailMemory(getApplicationContext());
		
		//释放内存
		clearRom();
		
		long temp = getAvailMemory(getApplicationContext());
		// When available memory did not rise, nothing is shown or recorded.
		if(temp>=availMem){
			if(((temp-availMem)*100/totalMem)>0){
				InfoDialog.showLongToast(getApplicationContext(), "游戏加速器提示:\r\n此次为您提升了"+((temp-availMem)*100/totalMem)+"%速度\r\n释放了"+StringUtils.formatSize(temp-availMem)+"内存");
			}else{
				InfoDialog.showLongToast(getApplicationContext(), "游戏加速器提示:\r\n此次为您释放了"+StringUtils.formatSize(temp-availMem)+"内存");
			}
			
			// Loads the stored records, appends one keyed by the current date, then clears the
			// model's in-memory data.
			AccountModel amodel = new AccountModel();
			amodel.initData(getApplicationContext());
			if(((temp-availMem)*100/totalMem)>0){
				amodel.appendData(getApplicationContext(), DateUtils.getNowDateEx(), "提升了"+((temp-availMem)*100/totalMem)+"%速度\r\n释放了"+StringUtils.formatSize(temp-availMem)+"内存");
			}else{
				amodel.appendData(getApplicationContext(), DateUtils.getNowDateEx(), "释放了"+StringUtils.formatSize(temp-availMem)+"内存");
			}
			amodel.ClearData();
		}
	}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
 
    }
 
    @Override
    public void onSensorChanged(SensorEvent event) {
    	
    	// Ignored while a screenshot is pending or while shake capture is off.
    	if(isScreen||shakeOff) return;
    	
        int sensorType = event.sensor.getType();
        switch (sensorType) {
        case Sensor.TYPE_ACCELEROMETER:
            float a_x = event.values[0];
            float a_y = event.values[1];
            float a_z = event.values[2];
            
            // Any single axis reading above 14 m/s² counts as a shake (gravity alone is about
            // 9.8); the vibration confirms the trigger.
            if (a_x > 14 || a_y > 14 || a_z > 14) {
            	startScreen();
                vibrator.vibrate(500);
            }
            break;
        }
    }  
    
	/**
	 * Created with the service, so the capture thread reports through it: what 0 shows a success
	 * toast, any other value a failure toast.
	 */
	private Handler shandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				InfoDialog.showToast(getApplicationContext(), "截屏成功，文件保存在/mnt/sdcard/DCIM/目录下");
			}else{
				InfoDialog.showToast(getApplicationContext(), "截屏失败，请检查手机是否已获取root权限!");
			}
		}
		
	};
         
    private void sendFrameBuffer() {	
        try {  
			// Runs on the capture thread and names the file by the current date; a thrown
			// exception is reported the same way as a false result.
			if (ScreenShot.acquireScreenshot(getApplicationContext(), "/mnt/sdcard/DCIM/"+DateUtils.getNowDate()+".jpg")) {  
				shandler.sendEmptyMessage(0);
            } else {
            	shandler.sendEmptyMessage(1);
            }  
        } catch (Exception ex) {
			shandler.sendEmptyMessage(1);
        	ex.printStackTrace();  
        } 
    } 
    
	private long getAvailMemory(Context context) {
		// 获取android当前可用内存大小

		ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		// Bytes currently available, as reported by ActivityManager.
		return mi.availMem;
	}
	
	/**
	 * Parses the first line of /proc/meminfo: "MemTotal: 1024000 kB" splits into [MemTotal:,
	 * 1024000, kB], so fields[1]*1024 gives 1,048,576,000 bytes.
	 */
	private long getTotalMemory(Context context) {
		String line;

		String[] fields;

		long totalMemory = 0;

		try {

			BufferedReader reader = new BufferedReader(
					new FileReader("/proc/meminfo"), 8192);// 系统内存信息文件

			line = reader.readLine();// 读取meminfo第一行，系统总内存大小

			fields = line.split("\\s+");

			for (String str : fields) {
				// Logs each field, using the whole line as the tag.
				Log.i(line, str + "\t");
			}

			totalMemory = Integer.parseInt(fields[1]) * 1024L;// 获得系统总内存，单位是KB，乘以1024转换为Byte

			reader.close();

		} catch (IOException e) {
		}

		return totalMemory;

	}
	
	/**
	 * Kills the packages of every process whose importance value is above IMPORTANCE_SERVICE; a
	 * higher value means less important, so foreground, visible and service processes are kept.
	 */
	private void clearRom(){
		ActivityManager activityManger = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  
		List<ActivityManager.RunningAppProcessInfo> list = activityManger.getRunningAppProcesses();  
     
		// 遍例所有应用程序 
		if(list != null)
		for (int i = 0; i < list.size(); i++) {
			ActivityManager.RunningAppProcessInfo apinfo = list.get(i);

			String[] pkgList = apinfo.pkgList;
			if (apinfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
				// 杀死该应用程序的进程
				for (int j = 0; j < pkgList.length; j++) {//pkgList 得到该进程下运行的包名
					 activityManger.killBackgroundProcesses(pkgList[j]);

					activityManger.restartPackage(pkgList[j]);
				}
			}
		}
	}
	
    /**
     * Shared entry for shake, notification and intent triggers; the 5 s wait runs on a new thread
     * before sendFrameBuffer.
     */
    public void startScreen(){
    	if(!isScreen){
    		// Set before the delay starts, so repeated triggers during the 5 s wait are ignored;
    		// it is cleared when there is no SD card or after the capture thread finishes.
    		isScreen = true;
	        if(!Utils.isSDCardReady()){
	        	isScreen = false;
	        	InfoDialog.showLongToast(getApplicationContext(), "您的SD卡尚未准备好，请检查后重试!");
	        }else{
	        	InfoDialog.showLongToast(getApplicationContext(), "5秒后会自动截屏，请稍后");
				new Thread() {
		            
		            @Override
		            public void run() {
		                try {
							Thread.sleep(5000);
				            sendFrameBuffer();
				            isScreen = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
		            }
		        }.start();
	        }
    	}
    }
    
    public void showTopView(){
    	// spotOff true keeps the corner view hidden entirely.
    	if(spotOff) return;
    	
    	// A later call reuses the existing view and only makes it visible again, so the window is
    	// added once.
    	if(sv!=null){
    		sv.setVisibility(View.VISIBLE);
    	}else{
	        Rect frame = new Rect();
	        // frame is a fresh empty Rect, so TOOL_BAR_HIGH becomes 0.
	        SpotView.TOOL_BAR_HIGH = frame.top;
	        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	        int swidth = wm.getDefaultDisplay().getWidth();
	        
	        // The static SpotView.params object is filled here and then mutated by SpotView while
	        // dragged, so both share one layout.
	        WindowManager.LayoutParams params = SpotView.params;
	        params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
	        // Not focusable and not touch-modal, so touches outside the small view go to the app
	        // beneath.
	        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
	        params.format = PixelFormat.RGBA_8888;
	        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
	        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        params.alpha = 100f;
	        params.gravity = Gravity.LEFT | Gravity.TOP;
	        params.x = 0;
	        params.y = 0;
	
	    	sv = new SpotView(this);
	        wm.addView(sv, params);
    	}
    }
    
    public void hideTopView(){
        if(sv!=null){
        	sv.setVisibility(View.INVISIBLE);
        }
    }
    
	/**
	 * Posts a non-clearable notification whose tap starts this service with the "screen" extra,
	 * which onStart routes to startScreen.
	 */
	public void showNotify(){
		if(notifyOff) return;
		
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        Notification notifyDetails = new Notification(R.drawable.icon_jt,"点击后，5秒钟自动截图!", System.currentTimeMillis());
		notifyDetails.flags = Notification.FLAG_NO_CLEAR;
		notifyDetails.defaults = Notification.DEFAULT_ALL;
		notifyDetails.ledOnMS = 2000;
		
        Intent intent = new Intent(this, SpeedService.class);
        // A unique action per call keeps this intent distinct from earlier ones;
        // FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent.
        intent.setAction(String.valueOf(System.currentTimeMillis()));
        Bundle bundle = new Bundle();
        bundle.putString("screen", "1");
        intent.putExtras(bundle);
        
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
       		 intent, PendingIntent.FLAG_UPDATE_CURRENT);   
        notifyDetails.setLatestEventInfo(this,  
        		"截图",  
        		"点击后，5秒钟自动截图!",  
        		pendingIntent);            
        
		nm.notify(index, notifyDetails);
	}
	
	/**
	 * Cancels by the same index showNotify used; notifyOff is not consulted.
	 */
	public void hideNotify(){
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(index);
	}
	
	/**
	 * Runs top once and parses the first non-blank line, splitting on "%" and then on "User" and
	 * "System" to pull out two percentages. Any parse failure is caught, and whatever was appended
	 * so far is returned.
	 */
	private String getCpuInfo() {
		java.lang.Process p;
		StringBuffer tv =  new StringBuffer();
		try {
			p = Runtime.getRuntime().exec("top -n 1");

			// 获取返回结果
			BufferedReader br = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			String Result;
			while ((Result = br.readLine()) != null) {
				if (Result.trim().length() < 1) {
					continue;
				} else {
					String[] CPUusr = Result.split("%");
					tv.append("USER:" + CPUusr[0] + "\n");
					String[] CPUusage = CPUusr[0].split("User");
					String[] SYSusage = CPUusr[1].split("System");
					tv.append("CPU:" + CPUusage[1].trim() + " length:"
							+ CPUusage[1].trim().length() + "\n");
					tv.append("SYS:" + SYSusage[1].trim() + " length:"
							+ SYSusage[1].trim().length() + "\n");
					tv.append(Result + "\n");
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tv.toString();

	}
	
	/**
	 * Samples the aggregate cpu line of /proc/stat twice and returns busy ticks as a percent of
	 * all ticks in between. Example: busy 1000→1300 and idle 5000→5700 gives 100*300/(7000-6000) =
	 * 30.
	 */
	private float readUsage() {
		RandomAccessFile reader;
		float usage;
		try {
			reader = new RandomAccessFile("/proc/stat", "r");
			// The line starts with "cpu" and two spaces, so splitting on one space leaves toks[1]
			// empty; the counters start at toks[2], and toks[5] is idle.
			String[] toks = reader.readLine().split(" ");
 
			long idle1 = Long.parseLong(toks[5]);

			// 只取了cpu第一排的参数，从index 2到index 8，idle单独计算。
			long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3])
					+ Long.parseLong(toks[4]) + Long.parseLong(toks[6])
					+ Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
 
			try {
				// Blocks the calling thread for 10 seconds between samples.
				Thread.sleep(10000);
			} catch (Exception e) {
 
			}
 
			reader.seek(0);
			String load = reader.readLine();
			reader.close();
 
			toks = load.split(" ");
			long idle2 = Long.parseLong(toks[5]);
			long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3])
					+ Long.parseLong(toks[4]) + Long.parseLong(toks[6])
					+ Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

			usage = (int) (100 * (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1)));
		} catch (IOException ex) {
			ex.printStackTrace();
			usage = 0;
		}
		return usage;
	}
	
	/**
	 * value 1 turns the feature on (...Off false), any other value turns it off; unknown types are
	 * ignored. Only the field changes, so callers must show or hide the view and notification
	 * themselves.
	 */
	public void setFlag(int type,int value){
		// Types 1, 2 and 3 map to shake capture, notification capture and the corner view,
		// matching the s1, s2 and s3 settings read in onCreate.
		switch(type){
		case 1:
			if(value==1){
				shakeOff = false;
			}else{
				shakeOff = true;
			}
			break;
		case 2:
			if(value==1){
				notifyOff = false;
			}else{
				notifyOff = true;
			}
			break;
		case 3:
			if(value==1){
				spotOff = false;
			}else{
				spotOff = true;
			}
			break;
		}
	}
}
