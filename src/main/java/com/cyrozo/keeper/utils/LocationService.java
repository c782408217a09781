/*
 * Thin wrapper over one location client: the constructor sets how often fixes come, registered
 * listeners hear each fix, and start and stop switch the reports on and off.
 */
package com.cyrozo.keeper.utils;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cyrozo.keeper.Constant;

/**
 * Wraps the location client; once started it reports a fix every Constant.GET_LOCATION_INTERVAL.
 */
public class LocationService {
    private LocationClient client = null;

    public LocationService(Context context) {
        client = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        // Set in the option before setLocOption, so the interval is already in force when start is
        // first called.
        option.setScanSpan(Constant.GET_LOCATION_INTERVAL);
        client.setLocOption(option);
    }

    public void registerListener(BDLocationListener listener) {
        client.registerLocationListener(listener);
    }

    public void start() {
        client.start();
    }

    public void stop() {
        client.stop();
    }
}
