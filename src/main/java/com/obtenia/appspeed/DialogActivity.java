/*
 * Shows a small menu screen with four image buttons. They start a screenshot or an update through
 * SpeedService, open the system image picker, or return to the main screen. The SpotView is hidden
 * while the menu is shown and made visible again on pause and destroy. Any touch, BACK, HOME or
 * pause closes the screen.
 */
package com.obtenia.appspeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.obtenia.base.utils.Utils;
import com.obtenia.base.view.InfoDialog;

public class DialogActivity extends Activity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog);
        ImageView imgbtn1 = (ImageView)findViewById(R.id.imageView1);
        imgbtn1.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                // Without root a toast is shown, but startScreen is still called below when the
                // service exists.
                if (!Utils.isRootSystem())
                    InfoDialog.showToast(getApplicationContext(), "您的手机没有ROOT，暂不支持截图功能，请先破解获取ROOT权限");
                // Each SpeedService call is skipped when the service has no instance.
                if (SpeedService.getInstance()!=null)
                    SpeedService.getInstance().startScreen();
                finish();
            }
        });
        ImageView imgbtn2 = (ImageView)findViewById(R.id.imageView2);
        imgbtn2.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View arg0)
            {
                Intent album = new Intent(Intent.ACTION_GET_CONTENT);
                album.setType("image/*");
                startActivity(album);
                finish();
            }
        });

        ImageView imgbtn3 = (ImageView)findViewById(R.id.imageView3);
        imgbtn3.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View arg0)
            {
                finish();
                // Returns to the main screen as a new task after this screen is finished.
                Intent intent = new Intent(DialogActivity.this, AppspeedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ImageView imgbtn4 = (ImageView)findViewById(R.id.imageView4);
        imgbtn4.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View arg0)
            {
                if (SpeedService.getInstance()!=null)
                    SpeedService.getInstance().update();
                finish();
            }
        });

        // Hides the SpotView while this screen is up; onPause and onDestroy show it again.
        if (SpotView.getInstance()!=null)
            SpotView.getInstance().setVisibility(View.INVISIBLE);

    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        // BACK and HOME close only this screen. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        else if (keyCode == KeyEvent.KEYCODE_HOME)
        {
            finish();
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        // Any touch that reaches the activity closes it.
        finish();
        return super.onTouchEvent(event);
    }

    /**
     * Leaving the screen restores the SpotView and finishes the activity, so it never stays paused
     * in the back stack.
     */
    protected void onPause()
    {
        super.onPause();
        if (SpotView.getInstance()!=null)
            SpotView.getInstance().setVisibility(View.VISIBLE);
        this.finish();
    }

    protected void onDestroy()
    {
        super.onDestroy();
        if (SpotView.getInstance()!=null)
            SpotView.getInstance().setVisibility(View.VISIBLE);
    }
}
