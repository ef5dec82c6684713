/*
 * Follows activity lifecycle callbacks to keep a weak reference to the most recently resumed
 * activity, and mirrors every change into ActivityHolder.
 */
package core.sdk.base.app.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import sdk.core.impl.main.activity.ActivityHolder;

/**
 * Keeps the top activity; XSBusiSdk.init registers it with the application.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Weak, so a tracked activity can still be collected; get() may return null even while the
     * reference is set.
     */
    public static WeakReference<Activity> topActivity;

    private static void setTop(WeakReference<Activity> reference) {
        // Both fields are always written together here, so they never disagree.
        topActivity = reference;
        ActivityHolder.activityRef = reference;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A new reference on every resume, so the latest resumed activity wins.
        setTop(new WeakReference<>(activity));
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the current top; destroying an older one
        // leaves the top as it is.
        if (topActivity != null && topActivity.get() == activity) {
            setTop(null);
        }
    }
}
