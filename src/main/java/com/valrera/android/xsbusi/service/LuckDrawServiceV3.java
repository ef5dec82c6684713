/*
 * Keeps a stored game score and spends it on lucky-draw chances, each priced by the lucky-draw
 * rules from InitConfigService according to its ordinal number. onScore adds points to the stored
 * score, and checkLuckyDrawChance spends the price of one chance by raising the earned-chance
 * counter. luckDraw sends one draw request at a time to the server, credits a cash reward through
 * GameDataService, and posts the outcome as JSON on the "lucky_result" event. Two stored counters
 * are kept apart: successful draws, which are sent as rewardCount, and earned chances, which
 * decide the next price.
 */
package com.valrera.android.xsbusi.service;

import core.lib.base.app.AppHolder;
import core.lib.base.app.util.Report;
import core.lib.base.common.ServiceLocator;
import core.lib.base.common.event.EventBus;
import core.lib.base.common.storage.SpHelper;
import core.lib.base.common.utils.AmountUtils;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.gamemodule.LuckDrawResult;
import com.valrera.android.xsbusi.module.LuckDraw;
import com.valrera.android.xsbusi.module.LuckDrawConfig;
import com.valrera.android.xsbusi.module.LuckyDrawRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuckDrawServiceV3 extends BaseService<LuckDrawConfig> {
    /**
     * Set by luckDraw and cleared in every request callback, so a second luckDraw call is ignored
     * while a draw request is in flight.
     */
    private boolean isReq = false;
    public final static String KEY_GAME_SCORE = "key_game_score";
    private final static String KEY_LUCKY_COUNT = "luck_draw_count";
    private static final String KEY_LUCKYDRAW_GOTCOUNT = "lucky_draw_get_count";

    public LuckDrawServiceV3() {
        super();
        if (config == null) {
            config = new LuckDrawConfig();
        }
    }

    /**
     * Counts successful draws only; innerLuckDraw calls it once the server returns reward data.
     */
    private void addLuckyDrawCount() {
        int count = getLuckyDrawCount();
        SpHelper.putInt(KEY_LUCKY_COUNT, ++count);
    }

    private int getLuckyDrawCount() {
        return SpHelper.getInt(KEY_LUCKY_COUNT, 0);
    }

    /**
     * The first rule whose inclusive times range holds the count wins, so list order matters. With
     * rules [1,3]→20 and [4,-1]→50, count 5 gives 50. With no rules or no match, the price is 20.
     */
    private int getLuckyDrawMaxScoreValue(int currentReqCount) {
        List<LuckyDrawRules> rulesList = ServiceLocator.get(InitConfigService.class).getLuckyDrawRules();
        if (rulesList != null && !rulesList.isEmpty()) {
            for (LuckyDrawRules rules : rulesList) {
                // an upper bound of -1 means the range is open-ended
                if (currentReqCount >= rules.times[0] && (rules.times[1] == -1 || currentReqCount <= rules.times[1])) {
                    return rules.startScore;
                }
            }
        }
        return 20;
    }

    private int getNextLuckyDrawGotCount() {
        return SpHelper.getInt(KEY_LUCKYDRAW_GOTCOUNT, 0) + 1;
    }

    private void innerLuckDraw() {
        Map<String, Object> paramMap = new HashMap<>();
        // Asks for the draw one past the stored count of successful draws, for example rewardCount
        // 3 after two wins.
        paramMap.put("rewardCount", getLuckyDrawCount() + 1);
        paramMap.put("types", 13);
        postRequest("osnr/receive/v1", paramMap, new ResponseCallback<LuckDraw>() {
            @Override
            public void onSuccess(String tag, LuckDraw data, String msg) {
                isReq = false;
                // A success response without reward data is posted as a failed draw with code -1,
                // and the draw counter is not advanced.
                if (data.data == null) {
                    EventBus.getInstance().post("lucky_result", JSON.toJSONString(new LuckDrawResult(-1, "Lottery failed, please try again", -1)));
                } else {
                    // The counter goes up before the reward is credited, so the next request
                    // carries the next rewardCount.
                    addLuckyDrawCount();
                    int rewardId = data.data.rewardId;
                    onLuckyReward(data);
                    LuckDrawResult result = new LuckDrawResult(0, "Congratulations on winning the prize", rewardId);
                    result.rewardType = data.data.rewardType;
                    result.rewardValue = AmountUtils.formatAmount(data.data.rewardValue);
                    EventBus.getInstance().post("lucky_result", JSON.toJSONString(result));
                }
            }

            @Override
            public void onFailure(String tag, int responseCode, String msg) {
                isReq = false;
                EventBus.getInstance().post("lucky_result", JSON.toJSONString(new LuckDrawResult(-1, AppHolder.appContext.getString(R.string.network_error_check), -1)));
            }

            @Override
            public void onError(String tag, String errorCode, String errMsg) {
                isReq = false;
                EventBus.getInstance().post("lucky_result", JSON.toJSONString(new LuckDrawResult(-1, AppHolder.appContext.getString(R.string.network_error_check), -1)));
            }
        });
        // The report runs right after the request is queued, and its exceptions are caught so they
        // cannot escape the draw call.
        try {
            Report.report("startLuckDraw");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLuckyReward(LuckDraw luckDraw) {
        // Only reward type 1 is credited to the account balance, after which the account is
        // refreshed; other types are only reported in the event.
        if (luckDraw.data.rewardType == 1) {
            GameDataService dataService = ServiceLocator.get(GameDataService.class);
            dataService.onReward(1003, luckDraw.data.rewardValue, luckDraw.data.balance);
            XSBusiSdk.refreshAccount();
        }
    }

    /**
     * Buys at most one chance per call. The capped getScore result compares the same way as the
     * raw score here. With score 45 and next price 20, the earned count goes up by one and the
     * score becomes 25.
     */
    public void checkLuckyDrawChance() {
        int goalGotCount = getNextLuckyDrawGotCount();
        int needScore = getLuckyDrawMaxScoreValue(goalGotCount);
        if (getScore() >= needScore) {
            SpHelper.putInt(KEY_LUCKYDRAW_GOTCOUNT, goalGotCount);
            SpHelper.putInt(KEY_GAME_SCORE, SpHelper.getInt(KEY_GAME_SCORE, 0) - needScore);
        }
    }

    /**
     * Counts how many draws, starting at the next number, the stored score can pay for in a row,
     * each at its own price. With score 50 and prices 20, 20, 30 it returns 2, leaving 10. It
     * looks at most 99 draws ahead, so it returns 99 when the score pays for all of them.
     */
    public int getLuckyDrawChanceCount(){
        try{
            int sc = SpHelper.getInt(KEY_GAME_SCORE, 0);
            int idx = getNextLuckyDrawGotCount();
            int chanceCount = 0;
            for (int i = 0; i < 99; i++) {
                int needScore = getLuckyDrawMaxScoreValue(idx);
                if (sc < needScore) {
                    return chanceCount;
                } else {
                    chanceCount++;
                }
                sc -= needScore;
                idx++;
            }
            return chanceCount;
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Scans prices for draw numbers 1 to 98 from the first, not from the next chance, and returns
     * the first price above the whole stored score. With score 25 and prices 20, 30 it returns 30.
     * It returns 0 when no price exceeds the score, and 200 on an exception.
     */
    public int getNextDrawChanceScore() {
        try{
            int sc = SpHelper.getInt(KEY_GAME_SCORE, 0);
            for (int i = 1; i < 99; i++) {
                int needScore = getLuckyDrawMaxScoreValue(i);
                if (needScore > sc) {
                    return needScore;
                }
            }
            return 0;
        }catch (Exception e){
            e.printStackTrace();
        }
        return 200;
    }

    public int getNextDrawScore() {
        return getLuckyDrawMaxScoreValue(getNextLuckyDrawGotCount());
    }

    /**
     * The stored score is capped at the next chance's price: score 70 with price 30 gives 30.
     */
    public int getScore() {
        int score = SpHelper.getInt(KEY_GAME_SCORE, 0);
        int needScore = getNextDrawScore();
        if (score >= needScore) {
            score = needScore;
        }
        return score;
    }

    public void luckDraw() {
        if (isReq) {
            return;
        }
        isReq = true;
        innerLuckDraw();
    }

    /**
     * Adds to the stored score and posts "lucky_withdrawal_score" with an empty payload.
     */
    public void onScore(int score) {
        SpHelper.putInt(KEY_GAME_SCORE, SpHelper.getInt(KEY_GAME_SCORE, 0) + score);
        EventBus.getInstance().post("lucky_withdrawal_score", "");
    }
}
