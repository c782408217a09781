/*
 * Puts up a full-screen dialog holding the white_cover layout as soon as it is constructed;
 * callers add views to getLayout() and close it with hide().
 */
package com.cyrozo.keeper.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.cyrozo.keeper.R;

public class DialogView {
    RelativeLayout popView;
    Dialog dialog;
    public DialogView(Activity pactivity, int theme_select){
        // Theme 1 selects the mask_white style; every other value falls back to mask_dialog.
        switch (theme_select){
            case 1:
                dialog = new Dialog(pactivity, R.style.mask_white);
                break;
            default:
                dialog = new Dialog(pactivity, R.style.mask_dialog);
                break;
        }
        popView = (RelativeLayout) LayoutInflater.from(pactivity).inflate(R.layout.white_cover, null);
        dialog.setContentView(popView);
        dialog.show();
    }
    public RelativeLayout getLayout(){
        return(popView);
    }
    public void hide(){
        dialog.dismiss();
    }
}
