package com.cyrozo.keeper.tools;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen measures for laying out views in code.
 */
public class Displaymetrics {
    private static Displaymetrics instance = null;

    private Displaymetrics() {
    }

    public synchronized static Displaymetrics getInstance() {
        if (instance == null) {
            instance = new Displaymetrics();
        }
        return instance;
    }

    /**
     * The width in pixels from the window manager's display metrics.
     */
    public int getScreenWidth(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the object it is given, so a fresh one is made on each call.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Rounded to the nearest pixel: 50dp at density 3 is 150px.
     */
    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds instead of truncating: 3dp at density 1.5 is 4.5,
        // which becomes 5.
        return (int) (dp * density + 0.5f);
    }
}
