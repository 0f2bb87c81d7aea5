/*
 * Static factories that create Android widgets in code from a context, text, size and colour, so
 * screens can build views without layout files. TextView, EditText and Button sizes go through
 * setTextSize, which treats the int as scaled pixels. The image factories differ only in their
 * LinearLayout size parameters. getProgressDialog and getView return objects the caller must still
 * show or attach.
 */
package com.obtenia.base.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewFactory {

	/**
	 * 获取TextView
	 */
	public static TextView getTextView(Context contex, String text, int size,
			int color) {
		TextView tv = new TextView(contex);
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTextSize(size);
		return tv;
	}

	/**
	 * 获取TextView Link
	 */
	public static TextView getTextViewLink(Context contex, String text, int size) {
		TextView tv = new TextView(contex);
		// The text is wrapped in underline tags and parsed as HTML, so any markup inside text is
		// interpreted too; blue colouring makes it look like a link, but no click handling is set
		// here.
		tv.setText(Html.fromHtml("<u>" + text + "</u>"));
		tv.setTextColor(Color.BLUE);
		tv.setTextSize(size);
		return tv;
	}

	/**
	 * 获取EditText
	 */
	public static EditText getEditText(Context contex, String text, int size) {
		EditText et = new EditText(contex);
		et.setText(text);
		et.setTextSize(size);
		return et;
	}

	/**
	 * 获取TextView
	 */
	public static TextView getTextViewEx(Context contex, String text, int size,
			int color) {
		TextView tv = new TextView(contex);
		// A ">" marker is prefixed, so "abc" is shown as ">abc".
		tv.setText(">" + text);
		tv.setTextColor(color);
		tv.setTextSize(size);
		return tv;
	}

	/**
	 * 获取ImageView
	 */
	public static ImageView getImageView(Context contex, int w, int h) {
		ImageView et = new ImageView(contex);
		// w and h are pixel sizes in LinearLayout params, so they only take effect when the parent
		// is a LinearLayout; CENTER_CROP fills that box and trims overflow.
		et.setLayoutParams(new LinearLayout.LayoutParams(w, h));
		et.setScaleType(ImageView.ScaleType.CENTER_CROP);

		return et;
	}

	public static ImageView getImageView(Context contex) {
		ImageView et = new ImageView(contex);
		et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		et.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return et;
	}

	public static ImageView getImageViewEx(Context contex) {
		ImageView et = new ImageView(contex);
		et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		et.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return et;
	}

	/**
	 * 获取Button
	 */
	public static Button getButton(Context contex, String text, int size) {
		Button btn = new Button(contex);
		btn.setText(text);
		btn.setTextSize(size);
		return btn;
	}


	/**
	 * A spinner dialog that the user cannot cancel, returned unshown, so the caller must call
	 * show() and later dismiss().
	 */
	public static ProgressDialog getProgressDialog(Context context, String title, String msg) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	public static View getView(LayoutInflater inflater, int resid) {
		// Inflating with a null root means layout parameters on the XML root element are dropped
		// until the view is added to a parent.
		return inflater.inflate(resid, null);
	}

}
