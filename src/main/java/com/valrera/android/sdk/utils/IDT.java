/*
 * Reads two strings from the SDK's preference store, each defaulting to an empty string when
 * nothing was stored; both need AppEnv.appContext set, because PrefsHelper reads through it.
 */
package com.valrera.android.sdk.utils;

import core.sdk.base.support.prefs.PrefsHelper;

public class IDT {
    /**
     * The player's country code, stored as QUIZ_COUNTRY when the init config loads.
     */
    public static String getCountry() {
        return PrefsHelper.getString("QUIZ_COUNTRY", "");
    }

    /**
     * The install's attribution network, stored by the app's attribution as ADJUST_NETWORK.
     */
    public static String getChannelAttr() {
        return PrefsHelper.getString("ADJUST_NETWORK", "");
    }
}
