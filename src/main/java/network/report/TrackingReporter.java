/*
 * Sends one-shot HTTP reports to a stats server, each on its own new thread, so the caller never
 * blocks on network I/O. Every method follows the same path. It reads the http.agent system
 * property and falls back to a fixed agent when that is empty. It then opens a connection with
 * 45-second timeouts, sets headers, and reads the response code only to force the request out
 * before disconnecting. The revenue and event reports take their identifiers from values stored
 * through SpHelper under ADJUST_GAID and ADJUST_ID, and they return without starting a thread when
 * those are missing. Failures are swallowed, so callers get no result or error back.
 */
package network.report;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import sdk.core.impl.common.storage.SpHelper;
import sdk.core.impl.main.SdkRuntime;

public class TrackingReporter {

    /**
     * String.valueOf turns a null argument into the text "null" before encoding, so a null never
     * reaches URLEncoder; UTF-8 is a charset Java always supports, so the checked exception is
     * declared but not expected.
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Returns as soon as the thread is started; the JSON travels with no request body, appended
     * after the agent suffix and a " | " separator, e.g. "Android" + suffix + " | {...}".
     */
    public static void reportUserAgent(String reportJsonStr) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String ua = "";
                try {
                    // System.getProperty may throw a SecurityException; catching it on its own
                    // leaves ua as the empty string so the default below still applies.
                    ua = System.getProperty("http.agent");
                } catch (Exception e) {
                }
                try {

                    // TextUtils.isEmpty covers both null, which the property returns when unset,
                    // and the empty string, so the header always starts with a non-empty agent.
                    if (TextUtils.isEmpty(ua)) {
                        ua = "Android";
                    }
                    URL url = new URL("http://mvt.adstats.example:8082/mvt");

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("POST");

                    conn.setReadTimeout(45 * 1000);
                    conn.setConnectTimeout(45 * 1000);
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("X-Online-Host", url.getHost());
                    conn.setRequestProperty("Content-Type", "application/json");
                    // the report is carried in the User-Agent header
                    conn.setRequestProperty("User-Agent", ua + NetworkUtils.getAgentSuffix() + " | " + reportJsonStr);
                    // getResponseCode is what actually sends the request and waits for the reply;
                    // without it, disconnect would close a connection that never transmitted
                    // anything. The code returned is ignored.
                    conn.getResponseCode();
                    conn.disconnect();

                } catch (Exception e) {
                }
            }
        });

        thread.start();
    }

    /**
     * Returns before creating a thread when nothing is stored under ADJUST_GAID, so no report
     * leaves without that identifier; the three arguments are not checked, and a null one is sent
     * as the text "null" through encodeParam.
     */
    public static void reportAdjustRevenue(String revenue, String network, String adRevenueUnit) {
        String gaid = SpHelper.getString("ADJUST_GAID", "");
        if (TextUtils.isEmpty(gaid)) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String ua = "";
                try {
                    ua = System.getProperty("http.agent");
                } catch (Exception e) {
                }
                try {
                    if (TextUtils.isEmpty(ua)) {
                        ua = "Android";
                    }
                    // Every query value goes through encodeParam, so spaces or an & inside a
                    // network name cannot split the query; if SdkRuntime.context is null here,
                    // getPackageName throws and the report is dropped in the catch.
                    String urlString = "http://data.adstats.example:9080/ad-just/push-just?AdId="+encodeParam(gaid)+"&revenue="+encodeParam(revenue)+"&network="+encodeParam(network)+"&adRevenueUnit="+encodeParam(adRevenueUnit)+"&packageName="+encodeParam(SdkRuntime.context.getPackageName());
                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("GET");

                    conn.setReadTimeout(45 * 1000);
                    conn.setConnectTimeout(45 * 1000);
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("X-Online-Host", url.getHost());
                    // The GET reports send this header with a fixed value, but the user agent POST
                    // does not.
                    conn.setRequestProperty("x-ct-ETag","mnyblock");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("User-Agent", ua + NetworkUtils.getAgentSuffix());
                    conn.getResponseCode();
                    conn.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("xxx", "reportAdjust Exception");

                }
            }
        });
        thread.start();
    }

    /**
     * Proceeds when at least one of the two stored identifiers is present; the missing one is
     * still sent, as an empty parameter, e.g. gpsAdId=abc&adId=.
     */
    public static void reportAdjustEvent() {
        String gpsAdId = SpHelper.getString("ADJUST_GAID", "");
        String adId = SpHelper.getString("ADJUST_ID", "");
        if (TextUtils.isEmpty(gpsAdId) && TextUtils.isEmpty(adId)) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String ua = "";
                try {
                    ua = System.getProperty("http.agent");
                } catch (Exception e) {
                }
                try {
                    if (TextUtils.isEmpty(ua)) {
                        ua = "Android";
                    }
                    String urlString = "http://data.adstats.example:9080/ad-just/push-event-just?gpsAdId="+encodeParam(gpsAdId)+"&adId="+encodeParam(adId)
                            +"&packageName="+encodeParam(SdkRuntime.context.getPackageName());

                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("GET");

                    conn.setReadTimeout(45 * 1000);
                    conn.setConnectTimeout(45 * 1000);
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("X-Online-Host", url.getHost());
                    conn.setRequestProperty("x-ct-ETag","mnyblock");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("User-Agent", ua + NetworkUtils.getAgentSuffix());
                    conn.getResponseCode();
                    conn.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
