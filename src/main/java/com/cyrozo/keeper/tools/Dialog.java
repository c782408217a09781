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

    public void show(String title, String dialogBody, Boolean cancelable) {
        this.dialog.setTitle(title);
        this.dialog.setMessage(dialogBody);
        this.dialog.setCancelable(cancelable);
        this.dialog.show();
    }

    public void dismiss() {
        this.dialog.dismiss();
    }
}
