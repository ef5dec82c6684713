package com.valrera.android.xsbusi;

import android.os.Handler;
import android.os.Looper;

import com.valrera.android.sdk.bean.AdData;

/**
 * Stand-in for the ad SDK, which this build can't have. An ad "shows" on the main thread and
 * rewards at once; failNext makes the next ad fail instead. lastAd is the last ad asked for.
 */
public class XSAdSdk {

    public interface AdCallback {
        void onReward();

        void onFail();

        void onShow();
    }

    public static volatile boolean failNext;
    public static volatile AdData lastAd;

    public static void showAd(AdData data, final AdCallback callback) {
        lastAd = data;
        final boolean fail = failNext;
        failNext = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    callback.onFail();
                } else {
                    callback.onShow();
                    callback.onReward();
                }
            }
        });
    }
}
