/*
 * Shows a web page, whose URL comes from OptModel.requestNews, in a WebView set up for JavaScript
 * and app caching. onCreate sets the layout and reads that URL. It then calls initview to
 * configure the WebView and initdata to load it, so the WebView exists before loading starts.
 * NewsWebClient decides on each navigation: rtsp links and video files go to other apps through
 * ACTION_VIEW intents, and the rest load in place. A finished page swaps the text view out for the
 * WebView.
 */
package com.obtenia.appspeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obtenia.appspeed.model.OptModel;

public class NewsActivity extends Activity {
	public static Context context = null;
	private TextView text = null;
	private String url = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first so NewsWebClient, which starts rtsp intents through this static field, has an
		// Activity to use; each new instance overwrites it.
		context = this;
		super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView, or Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.news);
		text = (TextView)findViewById(R.id.txtIng);  
		// Kept in a field because initdata reads it after initview has set up webView.
		url = OptModel.requestNews(this.getApplicationContext());
		initview();
		initdata();
	}
	
	public void playVideo(String url){
		Uri uri = Uri.parse(url);
		Intent it  = new Intent(Intent.ACTION_VIEW,uri);
		it.setType("video/*");
		// Sets the URI and the video MIME type together so the chooser offers video players.
		it.setDataAndType(uri, "video/*");
		startActivity(it);
	}
	
	public void initview () {
		webView = (WebView)findViewById(R.id.webView);
		// Downloads started by the page go to whatever app views that URL, not to the WebView.
		webView.setDownloadListener(new DownloadListener() {    
			@Override    
		    public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {    
				Uri uri = Uri.parse(url);    
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);    
		        startActivity(intent);    
		    }    
		});
		mWebSettings = webView.getSettings();        
	    mWebSettings.setSupportZoom(false);        
	    mWebSettings.setJavaScriptEnabled(true);        
	    mWebSettings.setPluginsEnabled(true);  
	    mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);  
	    mWebSettings.setRenderPriority(RenderPriority.HIGH);  
	    // 0x80000 is 524288 bytes, a 512 KB cap on the application cache.
	    mWebSettings.setAppCacheMaxSize(0x80000L);  
	    mWebSettings.setAppCacheEnabled(true);  
	    mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);  
	    mWebSettings.setSupportMultipleWindows(false);  
	    webView.setWebViewClient(new NewsWebClient());  
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);  
	    // The value is a percentage, so pages open at 39 percent scale.
	    webView.setInitialScale(39);
	}
	
	private WebSettings mWebSettings;  
	WebView webView;
	public void initdata() {
		webView.loadUrl(url);
	}
	
	private class NewsWebClient extends WebViewClient {  
  
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url)  
        {  
            // Returning true tells the WebView not to load the URL itself.
            boolean isOverload=false;  
            if( url.startsWith("rtsp://"))  
            {  
            	Uri uri = Uri.parse(url);
				Intent intent  = new Intent(Intent.ACTION_VIEW,uri);
				context.startActivity(intent);
                isOverload=true;  
            }
            else {
            	// mp4 and 3gp links start a video player instead of loading in the WebView; other
            	// links are left to super.
            	if(url.trim().endsWith(".mp4")||url.trim().endsWith(".3gp")){
            		playVideo(url.trim());
            		return true;
            	}
            	isOverload = super.shouldOverrideUrlLoading(view, url);
            }
            return isOverload;  
        }
        
        /** 
         * Callback when page finished loading 
         */  
        @Override  
        public void onPageFinished(WebView view, String url) {  
        	// Runs for every finished page; after the first, both calls leave the views as they
        	// are.
        	text.setVisibility(View.GONE);
        	webView.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);  
  
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
