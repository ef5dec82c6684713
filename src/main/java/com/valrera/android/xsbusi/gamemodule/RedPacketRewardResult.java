/*
 * Carries the result of a red-packet claim: the code and message, the claimed packet's configId,
 * whether the extra reward was taken, and the amount.
 */
package com.valrera.android.xsbusi.gamemodule;

/**
 * Payload of the redpacket_got event.
 */
public class RedPacketRewardResult {
    public int code;
    public String msg;
    public String configId;
    public boolean withExtra;
    public String amount;
    public int source;

    public RedPacketRewardResult(int code, String msg, String configId, boolean withExtra, String amount) {
        this.code = code;
        this.msg = msg;
        this.configId = configId;
        this.withExtra = withExtra;
        this.amount = amount;
    }

    /**
     * Same as the five-argument constructor, plus source; without it, source stays 0.
     */
    public RedPacketRewardResult(int code, String msg, String configId, boolean withExtra, String amount, int source) {
        this(code, msg, configId, withExtra, amount);
        this.source = source;
    }
}
