/*
 * Gson target listing the withdraw options plus dayCount, nextLevelTitleCount and
 * titleCountConfig, which is kept as raw text.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * Answer of osnr/rewardExplain/v1.
 */
public class WithdrawConfigV3 {
    public Data data;

    public static class Data {
        public List<WithdrawItemV3> withdrawConfigs;
        public String titleCountConfig;
        public int dayCount;
        public int nextLevelTitleCount;
    }
}
