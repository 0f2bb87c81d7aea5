/*
 * Callback that reports a file event as an int type and a path.
 */
package com.obtenia.base.utils;

public interface OnFileListener {
    public void fileEvent(int type, String path);

}
