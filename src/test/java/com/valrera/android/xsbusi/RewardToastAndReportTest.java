/*
 * Checks the reward toast's text, language and limit, and that tracking calls reach the
 * collectors. Reports are matched in server.collected, where each proxied request is recorded with
 * its User-Agent. Each toast test first sets up an Activity so that a top activity exists for the
 * toast.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.valrera.android.sdk.R;

import network.report.TrackingReporter;
import sdk.core.impl.common.util.EventLogger;
import ui.rewardtoast.RewardToastHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import core.sdk.base.support.prefs.PrefsHelper;

public class RewardToastAndReportTest extends SdkTestBase {

    private String latestToastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.rewardTip)).getText().toString();
    }

    @Test
    public void rewardToastShowsOverTheTopActivity() {
        Robolectric.buildActivity(Activity.class).setup();
        RewardToastHelper.showRewardToast(true);
        assertEquals("Watch the video to the end to get your reward", latestToastText());
        // country 13 from the init config, balance 0, next threshold 5000
        RewardToastHelper.showRewardToast(false);
        assertTrue(latestToastText(), latestToastText().startsWith("₹ 5,000 निकालने"));
        // Country 2 switches the toast's language and currency and uses that country's threshold
        // of 500.
        PrefsHelper.putString("QUIZ_COUNTRY", "2");
        RewardToastHelper.showRewardToast(false);
        assertEquals("Com mais R$ 500 , você pode sacar \nR$ 500", latestToastText());
    }

    @Test
    public void rewardVideoToastStopsAfterFive() {
        Robolectric.buildActivity(Activity.class).setup();
        // Eight calls show only six toasts, so the helper skips some calls once five toasts have
        // been shown.
        for (int i = 0; i < 7; i++) {
            RewardToastHelper.showRewardToast(false);
        }
        RewardToastHelper.showRewardToast(true);
        assertEquals(6, ShadowToast.shownToastCount());
    }

    @Test
    public void reportsCarryTheirJsonInTheUserAgent() throws InterruptedException {
        // reportUserAgent sends a POST whose User-Agent ends with the given JSON.
        TrackingReporter.reportUserAgent("{\"event\":\"direct\"}");
        awaitReport("POST http://mvt.adstats.example:8082/mvt | Android com.valrera.android.sdk | {\"event\":\"direct\"}");
        // The report from logEvent carries the logged name in its event field.
        EventLogger.logEvent("logged");
        awaitReport("\"event\":\"logged\"");
    }

    @Test
    public void adjustReportsNeedTheAttributionIds() throws InterruptedException {
        // Neither of these calls sends anything while the attribution ids are missing from prefs.
        // The event is sent once ADJUST_ID is set; the revenue report needs ADJUST_GAID, whose
        // value is URL-encoded, so the space becomes +.
        TrackingReporter.reportAdjustRevenue("0.02", "max", "banner");
        TrackingReporter.reportAdjustEvent();
        PrefsHelper.putString("ADJUST_ID", "adj-1");
        TrackingReporter.reportAdjustEvent();
        awaitReport("GET http://data.adstats.example:9080/ad-just/push-event-just?gpsAdId=&adId=adj-1&packageName=com.valrera.android.sdk");
        PrefsHelper.putString("ADJUST_GAID", "gaid 1");
        TrackingReporter.reportAdjustRevenue("0.02", "max", "banner");
        awaitReport("push-just?AdId=gaid+1&revenue=0.02&network=max&adRevenueUnit=banner&packageName=com.valrera.android.sdk");
        // Exactly two requests show that the calls made before the ids were set were dropped, not
        // held back.
        assertEquals(2, server.collected.stream().filter(request -> request.contains("/ad-just/")).count());
    }
}
