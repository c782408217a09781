/*
 * Dialog button listener that only dismisses the dialog, whatever button index it receives.
 */
package com.cyrozo.keeper.listener;

import android.content.DialogInterface;

public class DialogDefaultNegativeClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
