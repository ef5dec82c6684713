/*
 * Tests RedPacketServiceV3 from start to finish: the countdown that brings a level packet, packet
 * configs posted as redpacket_config, and claims through handleRedPacketClick, each answered by a
 * redpacket_got event. A claim with video plays an ad through XSAdSdk, and the ad format depends
 * on the CPMs in BiddingStrategyManager. Amounts follow the server's formulas: a level packet at
 * gate n is worth 50 + 10n, or three times that with video.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.service.BaseService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import core.sdk.base.app.ad.BiddingStrategyManager;
import core.sdk.base.support.ServiceLocator;
import core.sdk.base.support.prefs.PrefsHelper;

public class RedPacketServiceTest extends SdkTestBase {

    /**
     * XSAdSdk's failure flag and the bidding units' CPMs are static and outlive a test, so they
     * are reset here; otherwise a CPM set in one test would decide another test's ad.
     */
    @Before
    public void resetAds() {
        XSAdSdk.failNext = false;
        for (BiddingStrategyManager.Unit unit : new BiddingStrategyManager.Unit[]{
                BiddingStrategyManager.getMaxFullVideo(), BiddingStrategyManager.getMaxRewardVideo(),
                BiddingStrategyManager.getKwaiFullVideo(), BiddingStrategyManager.getKwaiRewardVideo(),
                BiddingStrategyManager.getBigoFullVideo(), BiddingStrategyManager.getBigoRewardVideo()}) {
            unit.setCpm(0);
        }
    }

    private RedPacketServiceV3 service() {
        return ServiceLocator.getService(RedPacketServiceV3.class);
    }

    /** Requests a packet config of that type and returns the config of its redpacket_config event. */
    private JSONObject packetConfig(int type) throws InterruptedException {
        // Counting the events first lets the method return this request's event even when earlier
        // redpacket_config events exist.
        int before = eventData("redpacket_config").size();
        service().getWinRewardConfig(type);
        await(() -> eventData("redpacket_config").size() > before);
        return JSON.parseObject(eventData("redpacket_config").get(before)).getJSONObject("config");
    }

    private JSONObject got(int index) throws InterruptedException {
        await(() -> eventData("redpacket_got").size() > index);
        return JSON.parseObject(eventData("redpacket_got").get(index));
    }

    @Test
    public void syntheticCheckCountsDownThenRequestsLevelPacket() throws InterruptedException {
        // Each call lowers the remaining count. At 0 the service requests a level packet, and the
        // next call starts again at 2; 60 and 180 are gate 1's plain and video values.
        assertEquals(2, service().syntheticCheck());
        assertEquals(1, service().syntheticCheck());
        assertEquals(0, service().syntheticCheck());
        JSONObject config = JSON.parseObject(awaitEvent("redpacket_config")).getJSONObject("config");
        assertEquals(1, config.getIntValue("realSource"));
        assertEquals("60", config.getString("value"));
        assertEquals("180", config.getString("videoValue"));
        assertEquals(2, service().syntheticCheck());
    }

    @Test
    public void closedBusinessNeverCountsDown() throws InterruptedException {
        server.initConfig.addProperty("busiOpen", false);
        InitConfigService init = ServiceLocator.getService(InitConfigService.class);
        init.checkConfigUpdate();
        await(() -> !XSBusiSdk.isBusiOpen());
        // With busiOpen false the check returns 0 straight away and never stores remaining_count,
        // which is why the read falls back to the default of -1.
        assertEquals(0, service().syntheticCheck());
        assertEquals(-1, PrefsHelper.getInt("remaining_count", -1));
    }

    @Test
    public void levelPacketClaimWithoutVideo() throws InterruptedException {
        // A claim without video credits the plain 60. Gate 1's answer gives level 1 + 1/10 = 1 and
        // 10 − 1 = 9 for the next level count.
        JSONObject config = packetConfig(1);
        assertFalse(config.getBooleanValue("hasExtraRewardv2"));
        service().handleRedPacketClick(config.getString("configId"), false);
        JSONObject got = got(0);
        assertEquals(0, got.getIntValue("code"));
        assertEquals("60", got.getString("amount"));
        assertEquals("60", XSBusiSdk.getUserAmount());
        assertEquals(1, service().getSUCCCOUNT());
        assertEquals(1, service().getUserLevelStr());
        assertEquals(9, PrefsHelper.getInt(RedPacketServiceV3.KEY_NEXT_LEVEL_COUNT, 0));
        assertEquals(1, ServiceLocator.getService(WithdrawServiceV5.class).mDayCount);
        // A claimed config is removed, so a second click on the same id is answered "Red packet
        // not found".
        service().handleRedPacketClick(config.getString("configId"), false);
        assertEquals("Red packet not found", got(1).getString("msg"));
    }

    @Test
    public void forcedVideoLevelPlaysFullVideo() throws InterruptedException {
        // With 3 successes already counted, the claim is for gate 4, and (50 + 40) × 3 = 270 with
        // the video.
        service().setSUCCCount(3);
        JSONObject config = packetConfig(1);
        assertTrue(config.getBooleanValue("hasExtraRewardv2"));
        assertTrue(config.getBooleanValue("isFullVideo"));
        service().handleRedPacketClick(config.getString("configId"), false);
        // This click arrives while the first claim is still running and is answered at once with
        // the wait message, so that reply is result 0 and the real claim is result 1.
        service().handleRedPacketClick(config.getString("configId"), false);
        assertEquals("Receiving the red packet, please wait", got(0).getString("msg"));
        JSONObject got = got(1);
        assertTrue(got.getBooleanValue("withExtra"));
        assertEquals("270", got.getString("amount"));
        // equal CPMs: Kwai's full video wins
        assertEquals("full_video2", XSAdSdk.lastAd.getType());
        // Starting the video posts reward_video_play with an empty JSON object.
        assertEquals("{}", eventData("reward_video_play").get(0));
    }

    @Test
    public void forcedVideoRuleCyclesThroughRates() {
        // rule times [1,-1], rate [3,2]: levels 3, 5, 8, 10 force
        boolean[] expected = {false, false, true, false, true, false, false, true, false, true};
        // Starting after level 0, the gaps between forced levels alternate between 3 and 2: 3, 5,
        // 8, 10.
        for (int level = 1; level <= 10; level++) {
            assertEquals("level " + level, expected[level - 1], service().hasExtraReward(level, true));
        }
        assertEquals("1_1_10", PrefsHelper.getString("LAST_FORCE_INFO", null));
        // Level 13 (10 + 3) is forced, but a call with false leaves LAST_FORCE_INFO unchanged.
        assertTrue(service().hasExtraReward(13, false));
        assertEquals("1_1_10", PrefsHelper.getString("LAST_FORCE_INFO", null));
    }

    @Test
    public void videoClaimBidsByCpm() throws InterruptedException {
        // Kwai's CPM of 5 against 0 everywhere else makes its full video win the bid.
        BiddingStrategyManager.getKwaiFullVideo().setCpm(5);
        BiddingStrategyManager.getKwaiRewardVideo().setCpm(5);
        // A type 2 packet is claimed on the redpack draw endpoint, which pays 20 × type, so the
        // claim gets 40 even though the video plays.
        JSONObject config = packetConfig(2);
        assertTrue(config.getBooleanValue("hasExtraRewardv2"));
        service().handleRedPacketClick(config.getString("configId"), true);
        service().handleRedPacketClick(config.getString("configId"), true);
        assertEquals("Receiving the red packet, please wait", got(0).getString("msg"));
        assertEquals("40", got(1).getString("amount"));
        assertEquals("full_video2", XSAdSdk.lastAd.getType());
        // The bid's outcome reaches the collectors as a BIDDING_RESULT report.
        awaitReport("BIDDING_RESULT");
        // With every CPM back at 0 this claim plays a reward video, and got(2) waits for it to
        // finish before lastAd is read.
        BiddingStrategyManager.getKwaiFullVideo().setCpm(0);
        BiddingStrategyManager.getKwaiRewardVideo().setCpm(0);
        service().handleRedPacketClick(packetConfig(2).getString("configId"), true);
        got(2);
        assertEquals("reward_video", XSAdSdk.lastAd.getType());
    }

    @Test
    public void failedAdPostsItsResult() throws InterruptedException {
        // A failed ad posts code -3 and shows the playback-failed toast.
        JSONObject config = packetConfig(2);
        XSAdSdk.failNext = true;
        service().handleRedPacketClick(config.getString("configId"), true);
        assertEquals(-3, got(0).getIntValue("code"));
        assertEquals("Video playback failed, please try again", ShadowToast.getTextOfLatestToast());
        // An id that matches no config posts no redpacket_got event; idling the main looper first
        // ensures any posted answer would already have been counted.
        service().handleRedPacketClick("unknown", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, eventData("redpacket_got").size());
    }

    @Test
    public void emptyAmountKeepsTheConfig() throws InterruptedException {
        // A type 0 packet is worth 20 × 0 = 0, and the server answers it without an amount, which
        // the service posts as code -1. The config is kept, so the second click is sent again and
        // fails with the network-error message.
        String configId = packetConfig(0).getString("configId");
        service().handleRedPacketClick(configId, true);
        assertEquals(-1, got(0).getIntValue("code"));
        service().handleRedPacketClick(configId, true);
        assertEquals("Network error, please check your connection", got(1).getString("msg"));
    }

    @Test
    public void unansweredClaimFallsBackAfterFiveSeconds() throws Exception {
        // The ServerSocket accepts connections but never answers, so the claim request stays open.
        // After 5 seconds of main-looper time the service posts code -4 without waiting for the
        // request.
        String configId = service().getDoubleRewardConfig();
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            System.setProperty(BaseService.SERVER_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            service().handleRedPacketClick(configId, false);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(-4, got(0).getIntValue("code"));
        }
        // the request fails once the silent server is gone
        assertEquals(configId, got(1).getString("configId"));
        assertEquals(-1, got(1).getIntValue("code"));
    }

    @Test
    public void doubleAndTaskRewardsClaimTheirEndpoints() throws InterruptedException {
        // 220 is what the server pays for the double-reward config; the task claim pays 30 ×
        // taskId = 120, so the balance is 340.
        service().handleRedPacketClick(service().getDoubleRewardConfig(), false);
        assertEquals("220", got(0).getString("amount"));
        service().handleRedPacketClick(service().getTaskRewardConfig(4), false);
        assertEquals("120", got(1).getString("amount"));
        assertEquals("{\"taskId\":4}", awaitEvent("task_got"));
        assertEquals("340", XSBusiSdk.getUserAmount());
        awaitReport("taskFinish");
    }

    @Test
    public void newbieRewardIsGivenOnce() throws InterruptedException {
        // The server pays the newbie reward of 1000 once and rejects a second request, which the
        // service posts as amount "0" with code -1.
        service().getNewReward();
        assertEquals("{\"amount\":\"1000\",\"code\":0}", awaitEvent("new_reward"));
        assertEquals("1000", XSBusiSdk.getUserAmount());
        service().getNewReward();
        await(() -> eventData("new_reward").size() == 2);
        assertEquals("{\"amount\":\"0\",\"code\":-1}", eventData("new_reward").get(1));
    }

    @Test
    public void redPacketEventReportsSourceCountAndBalance() throws InterruptedException {
        // The redCount and balance values arrive with escaped quotes, which shows that the event's
        // fields are sent as a JSON string inside the report.
        service().setSUCCCount(6);
        service().onRedPacketEvent("red_show", 1);
        awaitReport("red_show");
        awaitReport("\\\"redCount\\\":\\\"6\\\"");
        awaitReport("\\\"balance\\\":\\\"0\\\"");
    }
}
