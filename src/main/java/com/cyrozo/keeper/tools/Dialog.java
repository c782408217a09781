package com.cyrozo.keeper.tools;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Wraps one ProgressDialog; show() and dismiss() act on the one this Dialog built.
 */
public class Dialog {

    private ProgressDialog dialog;

    public Dialog(Context context) {
        dialog = new ProgressDialog(context);
    }

    public void show(String title, String dialogBody, Boolean cancleAble) {
        this.dialog.setTitle(title);
        this.dialog.setMessage(dialogBody);
        this.dialog.setCancelable(cancleAble);
        this.dialog.show();
    }

    public void dismiss() {
        this.dialog.dismiss();
    }
}
