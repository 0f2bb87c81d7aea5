/*
 * Provides a draggable floating icon, added by the service, that docks to a screen edge and opens
 * DialogActivity when tapped. Its layout is the static params object the service fills in, so
 * dragging writes positions straight into that shared object before each updateViewLayout.
 * Touch-down records where inside the view the finger landed and the window's starting position.
 * Moves follow the finger, and release snaps to the left or right edge, treating a small movement
 * as a tap.
 */
package com.obtenia.appspeed;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public class SpotView extends LinearLayout {

	private Context mContext ;
    private float startX,startY; // 記錄手指按下時在螢幕的座標 
    public static int TOOL_BAR_HIGH = 0; // 工具列的高度 
    private float x; // 手指移動時在螢幕的橫座標。 
    private float y; // 手指移動時在螢幕的縱座標。
    private float px,py; // 按下时悬浮窗的位置
    ImageView img;
    private Paint p;
	private WindowManager wm;
	private int swidth;
	/**
	 * Holds the most recently constructed view.
	 */
	private static SpotView instance = null;
	public boolean isDestroyed = false; //是否已销毁
	
	public static SpotView getInstance(){
		return instance;
	}
	
	public SpotView(Context context) {
		super(context);
		instance = SpotView.this;
		
		mContext = context;
		setTag(SpotView.class.getSimpleName());
		
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		// Replaces the alpha of 100f the service set just before construction with 1.0f, full
		// opacity.
		params.alpha = 1.0f;
        // Read here and again on configuration change; release uses it to pick the docking edge.
        swidth = wm.getDefaultDisplay().getWidth();

		p = new Paint();
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View iView = mInflater.inflate(R.layout.spot, null);
		img = (ImageView)iView.findViewById(R.id.spotImg);
		
		addView(iView);

	}
	
	/**
	 * Static and shared: the service configures it, and every drag updates it in place.
	 */
	public static WindowManager.LayoutParams params = new WindowManager.LayoutParams();

    @Override 
    public boolean onTouchEvent(MotionEvent event) { 
        x = event.getRawX();
        y = event.getRawY();

        switch (event.getAction()) { 
        case MotionEvent.ACTION_DOWN: 
          // getX/getY are relative to the view, so subtracting them from raw coordinates keeps the
          // grip point under the finger while moving.
          startX = event.getX();
          startY = event.getY();

          // The pressed icon shows which edge the view is docked on.
          if(params.x == 0)
        	  img.setBackgroundResource(R.drawable.ll);
          else
        	  img.setBackgroundResource(R.drawable.rr);
          
          py = params.y;
          px = params.x;
          break;
        case MotionEvent.ACTION_UP: 
        	// A release on the left half docks at x=0; otherwise it docks at swidth -
        	// params.width.
        	if(x<swidth/2){
        		params.x = 0;
          		img.setBackgroundResource(R.drawable.l);
        	}else{
        		params.x=swidth-params.width;
          		img.setBackgroundResource(R.drawable.r);
        	}
        	
        	params.y=(int) (y-startY);
            wm.updateViewLayout(this, params);
            // 移动距离较小时视为点击
            if(py-y>-150 && py-y<150 && px-x>-150 && px-x<150){
	           startY = 0;
	           startX = 0;
	           // Acts only while AppspeedActivity has a live instance.
	           if(AppspeedActivity.instance!=null){
	        	   try {
	        		   ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);  
	        		   List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);  
	        		   ComponentName cn = taskInfo.get(0).topActivity;
	        		   PackageManager pm = mContext.getPackageManager();
	        		   PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);
	        		   // With another app in front, the app's activity is closed and
	        		   // DialogActivity starts after 500 ms; otherwise DialogActivity starts at
	        		   // once. NEW_TASK is required when starting an activity from a non-activity
	        		   // context.
	        		   if(!cn.getPackageName().equals(info.packageName)){
	        			    AppspeedActivity.instance.exit();
		        			Thread.sleep(500); 
		       			 	Intent intent = new Intent(mContext, DialogActivity.class); 
		       			 	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		       	            mContext.startActivity(intent);   
	        		   }else{
		       			 	Intent intent = new Intent(mContext, DialogActivity.class); 
		       			 	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		       			 	mContext.startActivity(intent);
	        		   }
	   			 	}catch (SecurityException e) {
	   	   			 e.printStackTrace();
	   	   			} catch (PackageManager.NameNotFoundException e) {
	   	   			 e.printStackTrace();
					} catch(Exception e){
						e.printStackTrace();
					}
	           }
            }else{
	           startY = 0;
	           startX = 0;
            }
            break;
        case MotionEvent.ACTION_MOVE: 
          updatePosition();
          break;
        } 

        return true; 
    } 
    

    private void updatePosition() {
        // Window origin is the raw finger position minus the grip offset inside the view.
        params.x = (int) (x - startX);
        params.y = (int) (y - startY);
        wm.updateViewLayout(this, params);
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// a rotation changes the screen width that release docks against
		swidth = wm.getDefaultDisplay().getWidth();
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/**
	 * Removes the view through the given context's window manager; any exception is caught and
	 * logged.
	 */
	public void hideSelf(Context context){
		try{
			WindowManager wm = (WindowManager) context
			.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(this);
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

}
