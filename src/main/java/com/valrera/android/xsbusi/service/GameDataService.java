/*
 * Keeps the player's balance in preferences as text and reads it back, either as raw text or
 * parsed to a double.
 */
package com.valrera.android.xsbusi.service;

import core.lib.base.common.utils.AmountUtils;
import core.sdk.base.support.prefs.PrefsHelper;

/**
 * The player's balance, as the game server last returned it with a reward.
 */
public class GameDataService {
    private static final String KEY_BALANCE = "USER_BALANCE";

    public void onReward(int source, String amount, String balance) {
        // Overwrites the stored figure with the server's balance rather than adding amount to it.
        PrefsHelper.putString(KEY_BALANCE, balance);
    }

    public double getAmount() {
        return AmountUtils.parseAmount(getAmountString());
    }

    public String getAmountString() {
        // Defaults to "0" before any reward, so getAmount then returns 0.
        return PrefsHelper.getString(KEY_BALANCE, "0");
    }
}
