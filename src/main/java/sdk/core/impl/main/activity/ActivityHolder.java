/*
 * Null until the first resume, and reset to null when the top activity is destroyed.
 */
package sdk.core.impl.main.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The top activity under the name the UI code reads; ActivityTracker keeps it equal to
 * ActivityTracker.topActivity.
 */
public class ActivityHolder {
    public static WeakReference<Activity> activityRef;
}
