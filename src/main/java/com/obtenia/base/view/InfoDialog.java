/*
 * Static helpers that build and show Android toasts and AlertDialogs with preset Chinese titles
 * and button labels. The public show and dialog methods delegate to creatDialogOne, creatDialogTwo
 * or creatDialogTwoView, which only build the dialog, and then call show() themselves.
 * Positive-button clicks are forwarded to OnDialogClickListener.doThing or doThingByView together
 * with the caller's int type, so one listener can tell several dialogs apart. Negative buttons
 * given a null listener only close the dialog, as AlertDialog buttons dismiss on their own.
 */
package com.obtenia.base.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obtenia.base.utils.OnDialogClickListener;
import com.obtenia.base.utils.StringUtils;

public class InfoDialog {

    /**
     * 提示 Toast
     */
    public static void showToast(Context activity, String msg) {

        // A blank message is skipped silently, so no empty toast appears.
        if (StringUtils.isEmpty(msg))
            return;
        Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);

        toast.show();
    }

    /**
     * 提示 长时间 Toast
     */
    public static void showLongToast(Context activity, String msg) {

        if (StringUtils.isEmpty(msg))
            return;
        Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * 对话框
     */
    public static void showExitDialog(Activity context, String title, String msg,
                                      final OnDialogClickListener cl, final int type) {


        // whichButton here is the framework's DialogInterface.BUTTON_POSITIVE, which is -1, and
        // not a 0-based index; the cancel button has no listener, so the callback never sees it.
        creatDialogTwo(context, title, msg, "确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (cl != null) cl.doThing(whichButton, type, "");
                    }
                }, "取消", null).show();
    }

    /**
     * 对话框
     */
    public static void showUpdateDialog(Context context, String msg, final OnDialogClickListener cl, final int type) {


        // Unlike the other dialogs, this one reports 0 for confirm and 1 for cancel, not the
        // framework button constants, so listeners must test for these values here.
        creatDialogTwo(context, "升级提示", msg, "确定升级",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (cl != null) cl.doThing(0, type, "");
                    }
                }, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (cl != null) cl.doThing(1, type, "");
                    }
                }).show();
    }

    /**
     * 对话框
     */
    public static void showInfoDialog(Context context, String msg) {


        // With a null click listener, the single button only dismisses the dialog and nothing is
        // reported back.
        creatDialogOne(context, "温馨提示", msg, "确定", null).show();
    }


    public static void showAboutDialog(Context context, String msg, final OnDialogClickListener cl, final int type) {
        creatDialogTwo(context, "关于", msg, "检测升级",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (cl != null) cl.doThing(whichButton, type, "");
                    }
                }, "返回", null).show();
    }


    public static void retryDialog(Activity context, String title, String msg, final int type,
                                   final OnDialogClickListener cl) {
        creatDialogTwo(context, title, msg, "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (cl != null) cl.doThing(whichButton, type, "");
            }
        }, "取消", null).show();
    }

    public static void viewDialog(Activity context, String title, final View view, final int type,
                                  final OnDialogClickListener cl) {
        creatDialogTwoView(context, title, view, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The same view is passed back to the callback so the caller can read whatever the
                // user entered into it before the dialog goes away.
                if (cl != null) cl.doThingByView(whichButton, type, view);
            }
        }, "取消", null).show();

    }


    public static void InputNameDialog(Activity context, String title, final OnDialogClickListener cl, final int tindex, String parm, int index) {
        // The edit field starts empty with text size 25, and its text is read only when the
        // positive button is clicked.
        final EditText tv = ViewFactory.getEditText(context, "", 25);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(tv)
                .setPositiveButton("修改", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismissing first closes the dialog before the callback runs; the
                        // callback then receives the typed text as parm with tindex as the type.
                        dialog.dismiss();
                        if (cl != null)
                            cl.doThing(whichButton, tindex, tv.getText().toString());
                    }
                })
                .setNegativeButton("返回",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();

    }

    public static void ListDialog(Activity context, String title, final OnDialogClickListener cl, int index,
                                  int rIndex) {
        // rIndex is a resource id for the list items and item 0 starts checked; tapping an item
        // reports its 0-based position as which, for example 2 for the third row, then closes the
        // list.
        new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(rIndex, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cl != null)
                            cl.doThing(which, index, "");
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * The dialog is shown at once and returned so that the caller can dismiss it when the work
     * ends; listener runs only if cancelable allows the user to cancel.
     */
    public static ProgressDialog showProgress(Context context, CharSequence title,
                                              CharSequence message, boolean indeterminate, boolean cancelable,
                                              DialogInterface.OnCancelListener listener) {

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * Builds the dialog without showing it, so the caller decides when to call show().
     */
    public static AlertDialog creatDialogOne(Context context, String title,
                                             String msg, String btn, DialogInterface.OnClickListener click) {
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btn, click).create();
        return dialog;
    }

    /**
     * Returns the dialog unshown, with btn1 as the positive button and btn2 as the negative; a
     * null listener makes that button dismiss only.
     */
    public static AlertDialog creatDialogTwo(Context context, String title,
                                             String msg, String btn1, DialogInterface.OnClickListener click1, String btn2,
                                             DialogInterface.OnClickListener click2) {
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btn1, click1)
                .setNegativeButton(btn2, click2).create();

        return dialog;
    }

    /**
     * Same as creatDialogTwo but shows a custom view in place of a message; the view must not
     * already have a parent, or the dialog cannot attach it.
     */
    public static AlertDialog creatDialogTwoView(Context context, String title, View view, String btn1,
                                                 DialogInterface.OnClickListener click1, String btn2,
                                                 DialogInterface.OnClickListener click2) {
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(view)
                .setPositiveButton(btn1, click1)
                .setNegativeButton(btn2, click2).create();
        return dialog;
    }
}
