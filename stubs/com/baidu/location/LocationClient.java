/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry here serves: it
 * reads the device's location through the platform LocationManager. start() reports locType 167
 * without ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION, else the last known fix (gps, then
 * network), and nothing when there is none; with a scan span it reports again at that interval
 * until stop(). Listeners are called on the main thread.
 */
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/** Reads the device's location and reports it to the registered listeners. */
public class LocationClient {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = readLocation();
            if (location != null) {
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
            int span = option.getScanSpan();
            if (started && span > 0) {
                // Here any positive span repeats. The Baidu SDK repeats only for spans of 1000 ms
                // or more.
                mainHandler.postDelayed(this, span);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Takes effect at the next start(). A null option means the defaults. */
    public void setLocOption(LocationClientOption option) {
        this.option = option == null ? new LocationClientOption() : option;
    }

    /**
     * Reports once now (at once when called on the main thread, else posted to it), then every
     * scan span when one is set. A second start() restarts the schedule.
     */
    public void start() {
        mainHandler.removeCallbacks(report);
        started = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            report.run();
        } else {
            mainHandler.post(report);
        }
    }

    /** Ends the reports. */
    public void stop() {
        started = false;
        mainHandler.removeCallbacks(report);
    }

    /** The current report: 167 without permission, the last fix, or null when there is none. */
    private BDLocation readLocation() {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)
                && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return new BDLocation(BDLocation.TYPE_NO_PERMISSION);
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location fix = lastKnown(manager, LocationManager.GPS_PROVIDER);
        if (fix == null) {
            fix = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
        }
        // When there is no fix, nothing is reported. The Baidu SDK instead reports a failed fix
        // with an error locType.
        return fix == null ? null : new BDLocation(fix);
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            // The provider is missing or needs the fine permission the app lacks.
            return null;
        }
    }
}
