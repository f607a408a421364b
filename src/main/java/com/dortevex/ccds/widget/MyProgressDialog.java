/*
 * A ProgressDialog whose show helper makes it non-cancelable before showing it, so the back key
 * cannot close it. The caller has to keep the returned dialog and dismiss it.
 */
package com.dortevex.ccds.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 不可取消的等待对话框。
 */
public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context) {
        super(context);
    }

    public static MyProgressDialog show(Context context) {
        MyProgressDialog dialog = new MyProgressDialog(context);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
