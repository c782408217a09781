/*
 * Keeps the running application reachable through static fields and tracks every activity through
 * lifecycle callbacks. Each created activity is added to ActivityManager and each destroyed one is
 * passed to its finish(). exit() closes every tracked activity, and the application then keeps
 * tracking new ones.
 */
package com.cyrozo.keeper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cyrozo.keeper.utils.ActivityManager;

public class FxApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static Context applicationContext;
    public static boolean isLocationFailed = false;
    private static FxApplication instance;
    private ActivityManager manager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before FxHelper.init, which receives this context; other classes read the static
        // field from background threads later.
        applicationContext = this;
        instance = this;
        // manager must exist before the callbacks are registered, because onActivityCreated and
        // onActivityDestroyed both use it.
        manager = ActivityManager.getInstance();
        registerActivityLifecycleCallbacks(this);
        // init helper
        FxHelper.getInstance().init(applicationContext);
    }

    public static FxApplication getInstance() {
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d("miller", "fx application created = " + activity);
        manager.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d("miller", "fx application started = " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("miller", "fx application resumed = " + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d("miller", "fx application paused = " + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d("miller", "fx application stopped = " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d("miller", "fx application save instance state = " + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d("miller", "fx application destroy = " + activity);
        manager.finish(activity);
    }

    /**
     * The callbacks are detached while finishAll runs and attached again afterwards, so activities
     * created after exit() are still added to the manager.
     */
    public void exit() {
        unregisterActivityLifecycleCallbacks(this);
        manager.finishAll();
        registerActivityLifecycleCallbacks(this);
    }
}
