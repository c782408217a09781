package com.cyrozo.keeper.tools;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * A date field: it holds a year, a 0-based month and a day, and a tap opens
 * SetTitleDatePickerDialog at that date. A picked date becomes the field's date and text.
 */
public class DatePicker extends TextView implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    /**
     * All three stay 0 until setDate runs, and onClick hands them to the dialog as they are.
     */
    private int year;
    private int month;
    private int day;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /**
     * The month is 0-based, as in Calendar.
     */
    public void setDate(int year, int month, int day) {
        // Only the fields change here; the shown text is set only when a date is picked in
        // onDateSet.
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    @Override
    public void onClick(View view) {
        // The picked date comes back through onDateSet, which updates both the fields and the
        // text.
        new SetTitleDatePickerDialog(getContext(), this, year, month, day).show();
    }

    @Override
    public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
        setDate(year, month, day);
        setText(formatDate(year, month, day));
    }

    /**
     * The text SetTravelMessageActivity shows: "yyyy   -    MM    -    dd" with both dashes white,
     * for example "2024   -    05    -    09".
     */
    private SpannableString formatDate(int year, int month, int day) {
        // Adding 1 turns the 0-based month into the shown one: month 4 shows as 05. Locale.US
        // keeps the digits ASCII.
        String text = String.format(Locale.US, "%04d   -    %02d    -    %02d", year, month + 1, day);
        SpannableString spannable = new SpannableString(text);
        int firstDash = text.indexOf('-');
        // The search starts past the first dash, or it would find the same one again.
        int secondDash = text.indexOf('-', firstDash + 1);
        // Each span covers one character, the dash itself.
        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), firstDash, firstDash + 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), secondDash, secondDash + 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
