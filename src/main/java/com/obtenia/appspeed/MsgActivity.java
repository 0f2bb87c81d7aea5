/*
 * Collects feedback text and submits it through OptModel.requestMsgBack on a worker thread, then
 * handles the reply on the main thread. A successful request toasts the model's message and closes
 * the screen when ret is 0. Any other ret leaves the typed text in place for another try, and a
 * failed request shows a network toast.
 */
package com.obtenia.appspeed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.obtenia.appspeed.model.OptModel;
import com.obtenia.base.utils.StringUtils;
import com.obtenia.base.view.InfoDialog;

public class MsgActivity extends Activity {

	public static Context context;
	private OptModel oModel = null;
	private EditText etext;
	private ProgressDialog mProgress = null;

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			closeProgress();
			if (oModel.isSuccess) {
				InfoDialog.showToast(getApplicationContext(), oModel.msg);
				if (oModel.ret == 0)
					finish();
			} else {
				InfoDialog.showToast(getApplicationContext(), "亲，网络不给力，请重试!");
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message);
		oModel = new OptModel();
		BaseApplication.getInstance().appendActivity(this);

		Button btn1 = (Button) findViewById(R.id.backBtn);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		etext = (EditText) findViewById(R.id.edtMsg);

		Button btn = (Button) findViewById(R.id.submitMsg);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input gets a prompt here, and no request is made.
				if(StringUtils.isEmpty(etext.getText().toString())){
					InfoDialog.showToast(getApplicationContext(), "请输入您的意见!");
				} else {
					msgback();
				}
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);
	}

	private void msgback() {
		// handler closes this once the worker posts its result.
		mProgress = InfoDialog.showProgress(context, "", "正在反馈意见...", false,
				false, null);
		new Thread() {
			public void run() {
				oModel.requestMsgBack(getApplicationContext(), etext.getText()
						.toString());
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	private void closeProgress() {
		try {
			// Nulling after dismiss makes a repeat call do nothing; any exception from dismiss is
			// printed and swallowed.
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
