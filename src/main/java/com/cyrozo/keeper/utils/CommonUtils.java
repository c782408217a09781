/*
 * Debounces taps with one shared timestamp: returns true, and records the time, only when more
 * than 800 ms have passed since the last accepted call.
 */
package com.cyrozo.keeper.utils;

public class CommonUtils {
    private static long lastClickTime = 0;

    public static boolean isNotFastDoubleClick() {
        long time = System.currentTimeMillis();
        if ( time - lastClickTime > 800) {
            lastClickTime = time;
            return true;
        }

        return false;
    }
}
