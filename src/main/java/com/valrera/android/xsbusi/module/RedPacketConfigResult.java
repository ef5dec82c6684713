/*
 * Pairs a result code and message with the RedPacketRewardConfig it refers to, so that all three
 * travel as one event payload.
 */
package com.valrera.android.xsbusi.module;

/**
 * Payload of the redpacket_config event.
 */
public class RedPacketConfigResult {
    public int code;
    public String msg;
    public RedPacketRewardConfig config;

    public RedPacketConfigResult(int code, String msg, RedPacketRewardConfig config) {
        this.code = code;
        this.msg = msg;
        this.config = config;
    }
}
