package com.obtenia.base.utils;

import android.view.View;

/**
 * @param type         索引 parm 传递的参数
 */
public interface OnDialogClickListener {
    /**
     * which is the clicked button or item; type echoes the caller's value.
     */
    public void doThing(int which, final int type, String parm);

    void doThingByView(int which, int type, View view);

}
