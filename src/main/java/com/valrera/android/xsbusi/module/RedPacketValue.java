/*
 * Gson target holding the packet's plain amount and its amount with video.
 */
package com.valrera.android.xsbusi.module;

/**
 * Answer of a red-packet config request.
 */
public class RedPacketValue {
    public Data data;

    public static class Data {
        public String amount;
        public String videoAmount;
    }
}
