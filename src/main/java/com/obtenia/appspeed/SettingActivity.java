package com.obtenia.appspeed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obtenia.appspeed.model.OptModel;
import com.obtenia.base.DBModel;
import com.obtenia.base.utils.OnDialogClickListener;
import com.obtenia.base.utils.StringUtils;
import com.obtenia.base.utils.Utils;
import com.obtenia.base.view.InfoDialog;

/**
 * Settings screen. It edits the refresh delay and three switches stored in DBModel as "s1", "s2"
 * and "s3" with the strings "1" and "0", and mirrors each switch into SpeedService when that
 * service is running.
 */
public class SettingActivity extends Activity {

	ToggleButton tb1;
	ToggleButton tb2;
	public static  Context context;

	private EditText time = null;
	private TextView tv = null;
	private OptModel oModel = null;
	private ProgressDialog mProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context=this;
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		oModel = new OptModel();
        tv=(TextView)findViewById(R.id.txtVersion);
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);

			tv.setText(String.format("检测升级(V%s)", info.versionName));

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		time=(EditText)findViewById(R.id.edtTime);
		
		String dt=DBModel.getDBData(getApplicationContext(), "delay");
		if(!StringUtils.isEmpty(dt))
		{
			time.setText(dt);
		}else
		{
			time.setText("30");
		}
		
		Button save=(Button)findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				 String temp=time.getText().toString();
				 if(StringUtils.isEmpty(temp))
				 {
					 InfoDialog.showLongToast(getApplicationContext(), "请输入时间间隔!");
				 }else
				 {
					 if(!StringUtils.isInteger(temp))
					 {
						 InfoDialog.showLongToast(getApplicationContext(), "时间间隔只能为大于30的数字!");
					 }else
					 {
						 int t=Integer.parseInt(temp);
						 // The minimum accepted delay is 30, the same value shown by default when
						 // nothing is stored. So "30" is accepted even though the message says
						 // "greater than 30".
						 if(t<30)
						 {
							 InfoDialog.showLongToast(getApplicationContext(), "时间间隔只能为大于30的数字!");
						 }else
						 {
							 // The value is saved from the parsed int rather than the raw text, so
							 // input such as "045" is stored as "45".
							 DBModel.saveDBData(getApplicationContext(), "delay", Integer.toString(t));
							 InfoDialog.showLongToast(getApplicationContext(), "保存成功!");
						 }
					 }
					 
					 
				 }
				 
				
				
			}
		});
		
		RelativeLayout rl=(RelativeLayout)findViewById(R.id.help);
		rl.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(context,HelpActivity.class);
				startActivity(intent);
				
			}
		});
		
		RelativeLayout rl1=(RelativeLayout)findViewById(R.id.account);
		rl1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(context,AccountActivity.class);
				startActivity(intent);
				
			}
		});
		
		RelativeLayout rl2=(RelativeLayout)findViewById(R.id.message);
		rl2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(context,MsgActivity.class);
				startActivity(intent);
				
			}
		});
		
		RelativeLayout rl3=(RelativeLayout)findViewById(R.id.update);
		rl3.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				update();
				
			}
		});
		
		RelativeLayout rl4=(RelativeLayout)findViewById(R.id.exit);
		rl4.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				InfoDialog.showExitDialog(SettingActivity.this, "温馨提示", "是否要退出？",new OnDialogClickListener(){
					
					public void doThing(int index, int type, String parm) {
						 
						 AppspeedActivity.instance.exit();
						 
					}

					public void doThingByView(int index, int type, View parm) {
						
					}
			    }, 1);
				
			}
		});
		

		tb1=(ToggleButton)findViewById(R.id.toggleButton1);
		String s=DBModel.getDBData(getApplicationContext(), "s1");
		if(!StringUtils.isEmpty(s)&&s.equals("1"))
		{
			tb1.setChecked(true);
		}else
		{
			tb1.setChecked(false);
		}
		tb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				 if(isChecked)
				 {
					 if(!Utils.isRootSystem())
					 {
						 InfoDialog.showToast(getApplicationContext(), "您的手机没有ROOT，暂不支持截图功能，请先破解获取ROOT权限");
					 }
					 // The switch is saved even when the device is not rooted. The toast is only a
					 // warning and does not undo the toggle.
					 DBModel.saveDBData(getApplicationContext(), "s1", "1");
					 
					 // When SpeedService has no instance, only the stored value changes here.
					 // setFlag's first argument matches the switch number, and its second matches
					 // the stored "1" or "0".
					 if(SpeedService.getInstance()!=null)
					 {
						
						 SpeedService.getInstance().setFlag(1,1);
					 }
					 
				 }else
				 {
					 DBModel.saveDBData(getApplicationContext(), "s1", "0");
					 if(SpeedService.getInstance()!=null)
					 {
						 SpeedService.getInstance().setFlag(1,0);
					 }
					 
				 }
				
				
			}
		});
		
		
		
		tb2=(ToggleButton)findViewById(R.id.toggleButton2);
		s=DBModel.getDBData(getApplicationContext(), "s2");
		if(!StringUtils.isEmpty(s)&&s.equals("1"))
		{
			tb2.setChecked(true);
		}else
		{
			tb2.setChecked(false);
		}
		tb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				 if(isChecked)
				 {
					 if(!Utils.isRootSystem())
					 {
						 InfoDialog.showToast(getApplicationContext(), "您的手机没有ROOT，暂不支持截图功能，请先破解获取ROOT权限");
					 }
					 DBModel.saveDBData(getApplicationContext(), "s2", "1");
					 if(SpeedService.getInstance()!=null)
					 {
						 SpeedService.getInstance().setFlag(2,1);
						 SpeedService.getInstance().showNotify();
					 }
				 }else
				 {
					 DBModel.saveDBData(getApplicationContext(), "s2", "0");
					 if(SpeedService.getInstance()!=null)
					 {
						 SpeedService.getInstance().setFlag(2,0);
						 SpeedService.getInstance().hideNotify();
					 }
				 }
				
				
			}
		});
		
		
		
		ToggleButton tb=(ToggleButton)findViewById(R.id.toggleButton3);
		s=DBModel.getDBData(getApplicationContext(), "s3");
		
		// Unlike "s1" and "s2", this switch defaults to on. Only a stored "0" turns it off, so a
		// missing or empty value shows as checked.
		if(!StringUtils.isEmpty(s)&&s.equals("0"))
		{
			tb.setChecked(false);
		}else
		{
			tb.setChecked(true);
		}
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				 if(isChecked)
				 {
					 DBModel.saveDBData(getApplicationContext(), "s3", "1");
					 if(SpeedService.getInstance()!=null)
					 {
						 SpeedService.getInstance().setFlag(3,1);
						 SpeedService.getInstance().showTopView();
					 }
					 
				 }else
				 {
					 DBModel.saveDBData(getApplicationContext(), "s3", "0");
					 if(SpeedService.getInstance()!=null)
					 {
						 SpeedService.getInstance().setFlag(3,0);
						 SpeedService.getInstance().hideTopView();
					 }
				 }
				
				
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeProgress();
	}

	
	/**
	 * Shows a blocking progress dialog, then checks for an update on a background thread.
	 */
	private void update() { 
		mProgress = InfoDialog.showProgress(context, "","正在检测升级...", false, false, null);

		new Thread() {
			public void run() {
				oModel.requestUpdate(getApplicationContext());
				// The handler field is created while the activity is constructed on the main
				// thread, so handleMessage runs there. Only it and onDestroy touch the dialogs, and
				// the result is read from oModel's fields rather than the message.
				handler.sendEmptyMessage(0);
			}

		}.start();

	}

	private void closeProgress()

	{
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				// Clearing the reference makes a repeated close a no-op.
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog is closed at destroy, and an answer after that has no screen.
			if (mProgress == null) return;
			closeProgress();
			if (oModel.isSuccess) {
				// A successful check with an empty download URL means the installed version is
				// current.
				if (!StringUtils.isEmpty(oModel.durl)) {
					InfoDialog.showUpdateDialog(SettingActivity.this, "亲，有最新版本，是否要升级？", new OnDialogClickListener(){
						
						public void doThing(int index, int type, String parm) {
							
						   // Only index 0 opens the download link. Any other choice just closes
						   // the dialog.
						   if(index==0)
						   {
							    Utils.openUrl(oModel.durl,getApplicationContext());
							    
						   }
					   }

					   public void doThingByView(int index, int type, View parm) {
						
					  }
				    }, 1);
					
				} else {
					InfoDialog.showLongToast(context, "亲，您已安装了最新版本!");
				}
			} else {
				InfoDialog.showLongToast(context, "亲，网络不给力，请重试!");
			}
		}
	};
	
}
