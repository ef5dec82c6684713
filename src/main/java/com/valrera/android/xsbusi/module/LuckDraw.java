/*
 * Gson target of the draw answer: the data object with the reward id, type, value and resulting
 * balance.
 */
package com.valrera.android.xsbusi.module;

/**
 * Answer of osnr/receive/v1.
 */
public class LuckDraw {
    public Data data;

    public static class Data {
        public int rewardId;
        public int rewardType;
        public String rewardValue;
        public String balance;
    }
}
