/*
 * Holds one static Context, which stays null until XSBusiSdk.init assigns it.
 */
package com.valrera.android.xsbusi;

import android.content.Context;

/**
 * The app context under the name the UI code reads, set by XSBusiSdk.init together with
 * AppEnv.appContext.
 */
public class XSBusi {
    public static Context context;
}
