package com.obtenia.base.view;

public interface OnViewChangeListener {
	void OnViewChange(int view);
}
