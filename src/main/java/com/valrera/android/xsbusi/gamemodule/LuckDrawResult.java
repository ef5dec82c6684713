/*
 * Bundles a draw's result code, message and reward id; rewardType and rewardValue start at 0 and
 * null and are set separately.
 */
package com.valrera.android.xsbusi.gamemodule;

/**
 * Payload of the lucky_result event.
 */
public class LuckDrawResult {
    public int code;
    public String msg;
    public int rewardId;
    public int rewardType;
    public String rewardValue;

    public LuckDrawResult(int code, String msg, int rewardId) {
        this.code = code;
        this.msg = msg;
        this.rewardId = rewardId;
    }
}
