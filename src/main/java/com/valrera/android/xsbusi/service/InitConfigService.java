/*
 * Loads the init config through BaseService and serves its fields. It substitutes an empty Data
 * object whenever the config or its data part is missing. After a successful load it copies a
 * non-empty country to QUIZ_COUNTRY, which IDT.getCountry reads.
 */
package com.valrera.android.xsbusi.service;

import android.text.TextUtils;

import com.valrera.android.xsbusi.module.AdRule;
import com.valrera.android.xsbusi.module.LuckyDrawRules;

import java.util.List;

import core.sdk.base.support.prefs.PrefsHelper;

/**
 * The init config, loaded from the game server by XSBusiSdk.init. Until it has loaded every
 * value reads as unset (0, false, no rules).
 */
public class InitConfigService extends BaseService<InitConfigService.InitConfig> {

    public static class InitConfig {
        public Data data;
    }

    public static class Data {
        public List<LuckyDrawRules> luckyDrawRules;
        public List<AdRule> forceCfgs;
        public int combineRate;
        public int fullVideoCount;
        public boolean optimizePop;
        public boolean bidding;
        public boolean showToast;
        public boolean busiOpen;
        public double usToYnRate;
        public String country;
    }

    @Override
    public String getRequestAction() {
        return "osnr/init/v1";
    }

    @Override
    public void onUpdateConfigSuccess() {
        // An empty or missing country leaves any earlier stored value in place.
        if (!TextUtils.isEmpty(getData().country)) {
            PrefsHelper.putString("QUIZ_COUNTRY", getData().country);
        }
    }

    public Data getData() {
        // Returns a fresh Data on every call while unset, so writes to it are lost and the list
        // getters return null, not an empty list.
        return config != null && config.data != null ? config.data : new Data();
    }

    public List<LuckyDrawRules> getLuckyDrawRules() {
        return getData().luckyDrawRules;
    }

    public List<AdRule> getForceCfgs() {
        return getData().forceCfgs;
    }
}
