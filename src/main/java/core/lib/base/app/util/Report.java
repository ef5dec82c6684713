/*
 * Each call stamps the event with the package name, device text, debug flag and current time in
 * milliseconds.
 */
package core.lib.base.app.util;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

import core.lib.base.app.AppHolder;
import network.report.TrackingReporter;

/**
 * Builds the report JSON of an event and hands it to TrackingReporter.reportUserAgent. The
 * other report names of the SDK hand on to this class.
 */
public class Report {

    public static void report(String event) {
        reportWithData(event, null);
    }

    public static void reportWithData(String event, String data) {
        JSONObject report = new JSONObject();
        report.put("event", event);
        // Without data the key is left out rather than set to null.
        if (data != null) {
            report.put("data", data);
        }
        // Throws while AppEnv.appContext is null, so reports need XSBusiSdk.init to have run
        // first.
        report.put("packageName", AppHolder.appContext.getPackageName());
        report.put("mobileInfo", getMobileInfo());
        report.put("flag", getFlag());
        report.put("time", System.currentTimeMillis());
        TrackingReporter.reportUserAgent(report.toJSONString());
    }

    public static String getMobileInfo() {
        // Joins the three values with bars, e.g. manufacturer A, model B and release 14 give
        // "A|B|14".
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE;
    }

    /**
     * 1 when the host app is a debuggable build, else 0.
     */
    public static int getFlag() {
        return (AppHolder.appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;
    }
}
