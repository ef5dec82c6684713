/*
 * Gson target of the claim answer: the amount granted, the new balance, the level and
 * nextLevelTitleCount.
 */
package com.valrera.android.xsbusi.module;

/**
 * Answer of a red-packet claim and of the newbie reward.
 */
public class RedPacketGetResult {
    public Data data;

    public static class Data {
        public String amount;
        public String balance;
        public int level;
        public int nextLevelTitleCount;
    }
}
