/*
 * Tests LuckDrawServiceV3 against the local server: points added with onScore, draw prices taken
 * from the init config's luckyDrawRules, and the draw request itself. Each draw outcome is posted
 * as a lucky_result event, and tests read those events in the order they were posted.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonParser;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.LuckDrawServiceV3;

import org.junit.Test;

import core.sdk.base.support.ServiceLocator;
import core.sdk.base.support.prefs.PrefsHelper;

public class LuckDrawServiceTest extends SdkTestBase {

    private LuckDrawServiceV3 service() {
        return ServiceLocator.getService(LuckDrawServiceV3.class);
    }

    /**
     * Waits until at least index + 1 lucky_result events exist, then parses the one at that
     * position, so index 0 is the first draw's outcome.
     */
    private JSONObject result(int index) throws InterruptedException {
        await(() -> eventData("lucky_result").size() > index);
        return JSON.parseObject(eventData("lucky_result").get(index));
    }

    @Test
    public void onScoreAddsToStoredScoreAndPostsEvent() {
        service().onScore(7);
        service().onScore(5);
        // onScore adds to the stored score instead of replacing it, so 7 + 5 = 12, and each call
        // posts one lucky_withdrawal_score event.
        assertEquals(12, PrefsHelper.getInt(LuckDrawServiceV3.KEY_GAME_SCORE, 0));
        assertEquals(2, eventData("lucky_withdrawal_score").size());
    }

    // rules of the stand-in's init config: draws 1..3 cost 10, draws from 4 on cost 30
    @Test
    public void pricesDrawsByTheInitConfigRules() {
        // With 25 points and draws 1 and 2 at 10 each, two chances are affordable, and 30 is the
        // combined cost of draws 1 to 3; getScore reports 10 here while 25 is stored.
        service().onScore(25);
        assertEquals(10, service().getScore());
        assertEquals(10, service().getNextDrawScore());
        assertEquals(2, service().getLuckyDrawChanceCount());
        assertEquals(30, service().getNextDrawChanceScore());

        // A check spends one draw's price only when the stored score covers it: 25 → 15 → 5, and
        // the third check cannot pay 10 at 5, so the score stays 5.
        service().checkLuckyDrawChance();
        assertEquals(15, PrefsHelper.getInt(LuckDrawServiceV3.KEY_GAME_SCORE, 0));
        service().checkLuckyDrawChance();
        service().checkLuckyDrawChance();
        assertEquals(5, PrefsHelper.getInt(LuckDrawServiceV3.KEY_GAME_SCORE, 0));
        assertEquals(5, service().getScore());
        // Topping up to 10 pays for draw 3, so the next draw is draw 4 and is priced at 30.
        service().onScore(5);
        service().checkLuckyDrawChance();
        assertEquals(30, service().getNextDrawScore());
    }

    @Test
    public void chanceCountReachesAllNinetyNineDraws() {
        // 3 × 10 + 96 × 30 is the exact cost of 99 draws under these rules.
        service().onScore(3 * 10 + 96 * 30);
        assertEquals(99, service().getLuckyDrawChanceCount());
    }

    @Test
    public void drawOutsideEveryRuleCostsTwenty() throws InterruptedException {
        // The second rule now starts at 5, so no rule covers draw 4.
        server.initConfig.add("luckyDrawRules", JsonParser.parseString(
                "[{\"times\":[1,3],\"startScore\":10},{\"times\":[5,-1],\"startScore\":30}]"));
        InitConfigService init = ServiceLocator.getService(InitConfigService.class);
        init.checkConfigUpdate();
        // checkConfigUpdate loads in the background, so the test waits until the second rule
        // starts at 5 before it prices any draw.
        await(() -> init.getLuckyDrawRules().get(1).times[0] == 5);
        // Thirty points pay for draws 1 to 3 at 10 each; draw 4 falls outside every rule and costs
        // 20, then draw 5 costs 30 under the second rule.
        service().onScore(30);
        for (int i = 0; i < 3; i++) {
            service().checkLuckyDrawChance();
        }
        assertEquals(20, service().getNextDrawScore());
        service().onScore(20);
        service().checkLuckyDrawChance();
        assertEquals(30, service().getNextDrawScore());
    }

    @Test
    public void luckDrawCreditsTheBalance() throws InterruptedException {
        // The server pays draw n with reward id 100 + n and value 10 × n, so the first draw gives
        // id 101 and credits 10, which becomes the balance and is posted as refresh_account.
        service().luckDraw();
        JSONObject result = result(0);
        assertEquals(0, result.getIntValue("code"));
        assertEquals(101, result.getIntValue("rewardId"));
        assertEquals(1, result.getIntValue("rewardType"));
        assertEquals("10", result.getString("rewardValue"));
        assertEquals("10", XSBusiSdk.getUserAmount());
        assertEquals("{\"amount\":\"10\"}", awaitEvent("refresh_account"));
    }

    @Test
    public void failedDrawPostsErrorAndKeepsTheDrawNumber() throws InterruptedException {
        // A 500 answer produces code -1 with the network-error message and leaves the balance at
        // 0; the retry still counts as draw 1 and so gets id 101.
        server.failNextStatus = 500;
        service().luckDraw();
        assertEquals(-1, result(0).getIntValue("code"));
        assertEquals("Network error, please check your connection", result(0).getString("msg"));
        assertEquals("0", XSBusiSdk.getUserAmount());
        service().luckDraw();
        assertEquals(101, result(1).getIntValue("rewardId"));
    }

    @Test
    public void secondDrawWhilePendingIsDropped() throws InterruptedException {
        // The second call comes before the first result and posts nothing; the third comes after
        // it, counts as draw 2 and gets id 102.
        service().luckDraw();
        service().luckDraw();
        assertEquals(101, result(0).getIntValue("rewardId"));
        service().luckDraw();
        assertEquals(102, result(1).getIntValue("rewardId"));
    }
}
