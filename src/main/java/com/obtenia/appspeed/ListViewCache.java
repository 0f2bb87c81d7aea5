/*
 * Holds one list row's root view and looks up each child view by id on the first call to its
 * getter, keeping the result in a field so later calls on a recycled row skip findViewById.
 * ListAppViewAdapter creates one per inflated row and stores it as the row's tag.
 */
package com.obtenia.appspeed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ListViewCache {

	private TextView name;

	private TextView dcount;

	private TextView size;

	private TextView bigtxt;

	private TextView smalltxt;

	private Button btn;

	private ImageView iconImg;

	private ImageView s1;

	private ImageView s2;

	private ImageView s3;

	private ImageView s4;

	private ImageView s5;

	/**
	 * Every lookup searches inside this view, so it must be the row inflated from the layout that
	 * declares these ids.
	 */
	public View baseView;

	public ListViewCache(View baseView) {
		this.baseView = baseView;
	}

	public TextView getName() {
		// A null field means not yet found; if the id is absent from the layout, findViewById
		// returns null and each later call searches again.
		if (name == null) {
			name = (TextView) baseView.findViewById(R.id.txtTitle);
		}
		return name;
	}

	public TextView getDcount() {
		if (dcount == null) {
			dcount = (TextView) baseView.findViewById(R.id.txtDownload);
		}
		return dcount;
	}

	public TextView getSize() {
		if (size == null) {
			size = (TextView) baseView.findViewById(R.id.txtSize);
		}
		return size;
	}

	public TextView getBigtxt() {
		if (bigtxt == null) {
			bigtxt = (TextView) baseView.findViewById(R.id.txtBig);
		}
		return bigtxt;
	}

	public TextView getSmalltxt() {
		if (smalltxt == null) {
			smalltxt = (TextView) baseView.findViewById(R.id.txtSmall);
		}
		return smalltxt;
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

	public ImageView getS1() {
		if (s1 == null) {
			s1 = (ImageView) baseView.findViewById(R.id.s1);
		}
		return s1;
	}

	public ImageView getS2() {
		if (s2 == null) {
			s2 = (ImageView) baseView.findViewById(R.id.s2);
		}
		return s2;
	}

	public ImageView getS3() {
		if (s3 == null) {
			s3 = (ImageView) baseView.findViewById(R.id.s3);
		}
		return s3;
	}

	public ImageView getS4() {
		if (s4 == null) {
			s4 = (ImageView) baseView.findViewById(R.id.s4);
		}
		return s4;
	}

	public ImageView getS5() {
		if (s5 == null) {
			s5 = (ImageView) baseView.findViewById(R.id.s5);
		}
		return s5;
	}

}
