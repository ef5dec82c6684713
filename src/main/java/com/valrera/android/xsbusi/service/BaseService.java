/*
 * Sends JSON requests to the game server and turns the answers into callbacks on the main thread.
 * postRequest serialises the params with fastjson, POSTs them on a new thread, parses the {code,
 * msg, ...} reply with Gson into the callback's type, and posts the outcome to the main looper.
 * checkConfigUpdate builds on it: it resolves T from the subclass's generic superclass, posts
 * getRequestAction with getRequestParams, and stores the parsed reply in config before calling
 * onUpdateConfigSuccess. Failures and nonzero codes call onUpdateConfigFailOver and leave config
 * as it was.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A service of the game server. Requests are POSTed as JSON to the address in the system
 * property xsbusi.server (there is no built-in host), followed by "/" and the action. A service
 * with a config of its own names its action and loads it with checkConfigUpdate.
 */
public abstract class BaseService<T> {
    public static final String SERVER_PROPERTY = "xsbusi.server";
    private static final Gson GSON = new Gson();
    /**
     * Bound to the main looper, so every callback below runs on the UI thread whichever thread
     * made the request.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Null until the first successful checkConfigUpdate; a later failed update keeps the old
     * value.
     */
    protected T config;

    public String getRequestAction() {
        return null;
    }

    public Map<String, Object> getRequestParams() {
        return new HashMap<>();
    }

    /**
     * Only null counts as expired, so once a config has loaded this stays false, however old the
     * config is.
     */
    public boolean isExpired() {
        return config == null;
    }

    public void checkConfigUpdate() {
        // Works only when the runtime class directly extends BaseService with a concrete type,
        // e.g. InitConfigService gives InitConfig; a further subclass would make this cast fail.
        Type configType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        postRequest(getRequestAction(), getRequestParams(), new ResponseCallback<T>(configType) {
            @Override
            public void onSuccess(String tag, T data, String msg) {
                // Written on the main thread, because the callback is posted there.
                config = data;
                onUpdateConfigSuccess();
            }

            @Override
            public void onFailure(String tag, int responseCode, String msg) {
                onUpdateConfigFailOver();
            }

            @Override
            public void onError(String tag, String errorCode, String msg) {
                onUpdateConfigFailOver();
            }
        });
    }

    public void onUpdateConfigSuccess() {
    }

    public void onUpdateConfigFailOver() {
    }

    protected <R> void postRequest(final String action, Map<String, Object> params, final ResponseCallback<R> callback) {
        // Serialised on the caller's thread before the worker starts, so later changes to params
        // don't alter the request.
        final String body = JSON.toJSONString(params);
        // Read at call time, so setting the property after init still takes effect for later
        // requests.
        final String server = System.getProperty(SERVER_PROPERTY);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Thrown so that a missing address goes through the same catch as network
                    // errors and reaches onFailure with code -1.
                    if (server == null) {
                        throw new IOException(SERVER_PROPERTY + " is not set");
                    }
                    // The URL is the server text, a slash and the action, so a server value that
                    // ends in a slash yields a double slash.
                    HttpURLConnection conn = (HttpURLConnection) new URL(server + "/" + action).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(15 * 1000);
                    conn.setReadTimeout(15 * 1000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int status = conn.getResponseCode();
                    // Any status other than 200, other 2xx codes included, counts as a failure,
                    // and the body is not read.
                    if (status != HttpURLConnection.HTTP_OK) {
                        deliverFailure(callback, action, status, "HTTP " + status);
                        return;
                    }
                    String text;
                    try (InputStream in = conn.getInputStream()) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                    // A body without code makes get return null, and the call then throws; the
                    // catch turns that into onFailure.
                    final int code = json.get("code").getAsInt();
                    JsonElement msgElement = json.get("msg");
                    final String msg = msgElement == null || msgElement.isJsonNull() ? "" : msgElement.getAsString();
                    // The whole reply object, not only its data part, is mapped onto R, so R needs
                    // a data field to reach the payload, as InitConfig has.
                    final R data = code == 0 ? GSON.<R>fromJson(json, callback.type) : null;
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            if (code == 0) {
                                callback.onSuccess(action, data, msg);
                            } else {
                                callback.onError(action, String.valueOf(code), msg);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any exception, parse errors and a missing address included, becomes
                    // onFailure with code -1; a null message becomes the text "null".
                    deliverFailure(callback, action, -1, String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }

    /**
     * Posts to the main looper, so failures reach the callback on the same thread as successes.
     */
    private static void deliverFailure(final ResponseCallback<?> callback, final String action, final int code, final String msg) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(action, code, msg);
            }
        });
    }
}
