package com.cyrozo.keeper.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that FxApplication's lifecycle callbacks report, so they can all be finished at
 * once.
 */
public class ActivityManager {
    private static ActivityManager instance = null;
    /**
     * Holds the activities themselves; an activity added twice is listed twice.
     */
    private List<Activity> activities = new ArrayList<Activity>();

    private ActivityManager() {
    }

    public synchronized static ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public void add(Activity activity) {
        activities.add(activity);
    }

    /**
     * Stops tracking the activity and finishes it unless it is finishing already.
     */
    public void finish(Activity activity) {
        // remove drops one entry only, so an activity added twice stays listed once more.
        activities.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Goes over a copy, so an activity reported back through finish() meanwhile does not disturb
     * the loop.
     */
    public void finishAll() {
        // Every tracked activity gets finish(), even one already finishing.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
