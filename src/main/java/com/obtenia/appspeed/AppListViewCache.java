/*
 * Holds one inflated download row and looks up each child view only on its first request, then
 * returns the stored reference on later calls.
 */
package com.obtenia.appspeed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AppListViewCache {
    public View baseView;
    private TextView name;
    private TextView size;
    private TextView state;
    private ProgressBar pbar;
    private Button btn;
    private ImageView iconImg;

    public AppListViewCache(View baseView) {
        this.baseView = baseView;
    }

    public TextView getName() {
        if (name == null) {
            name = (TextView) baseView.findViewById(R.id.txtTitle);
        }
        return name;
    }
    public TextView getSize() {
        if (size == null) {
            size = (TextView) baseView.findViewById(R.id.txtDownload);
        }
        return size;
    }
    public TextView getState() {
        if (state == null) {
            state = (TextView) baseView.findViewById(R.id.txtState);
        }
        return state;
    }
    /**
     * On first lookup the bar's range is set to 0–100, the same scale as the percentage the
     * adapter computes.
     */
    public ProgressBar getProgressBar() {
        if (pbar == null) {
            pbar = (ProgressBar) baseView.findViewById(R.id.progressBar1);
            pbar.setMax(100);
            pbar.setProgress(0);
        }
        return pbar;
    }
    public Button getBtn() {
        if (btn == null) {
            btn = (Button) baseView.findViewById(R.id.btnDo);
        }
        return btn;
    }
    public ImageView getIconImg() {
        if (iconImg == null) {
            iconImg = (ImageView) baseView.findViewById(R.id.iconImg);
        }
        return iconImg;
    }
}
