/*
 * A DatePickerDialog whose shorter constructor supplies the AppCompat alert dialog theme. Its
 * date-change callback replaces the dialog title with a fixed string instead of running the
 * superclass handler.
 */
package com.cyrozo.keeper.tools;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.widget.DatePicker;

import com.cyrozo.keeper.R;

public class SetTitleDatePickerDialog extends DatePickerDialog implements DatePicker.OnDateChangedListener {

    @TargetApi(Build.VERSION_CODES.N)
    public SetTitleDatePickerDialog(Context context, int theme, OnDateSetListener callBack,
                                 int year, int monthOfYear, int dayOfMonth) {
        super(context, theme, callBack, year, monthOfYear, dayOfMonth);
    }

    public SetTitleDatePickerDialog(Context context, OnDateSetListener callBack,
                                 int year, int monthOfYear, int dayOfMonth) {
        this(context, R.style.Theme_AppCompat_Dialog_Alert, callBack, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {

        // Runs on every date change and ignores year, month and day, so the title is the same for
        // every pick.
        setTitle("hah");
    }
}
