package com.eltaria.vapor;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's screens so that one of them can close all the others.
 */
public class AppManager {
    private static AppManager instance;
    private final List<Activity> activities = new ArrayList<>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Finishes every tracked screen but the given one, which stays the only one tracked.
     */
    public void finishOtherActivities(Activity activity) {
        for (Activity a : activities) {
            if (a != activity && !a.isFinishing()) {
                a.finish();
            }
        }
        activities.clear();
        activities.add(activity);
    }
}
