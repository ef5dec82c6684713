/*
 * Tests WithdrawServiceV5: loading the config that is posted as withdraw_config, withdrawals whose
 * results arrive as withdraw events, and the thresholds and status derived from the config, the
 * country and the balance. The server's items cost 500 (item 1, one withdrawal left), 1000 and
 * 5000, and earn() provides the 1000 that most withdrawals need.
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
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import core.lib.base.app.util.Report;
import core.sdk.base.support.ServiceLocator;
import core.sdk.base.support.prefs.PrefsHelper;

public class WithdrawServiceTest extends SdkTestBase {

    private WithdrawServiceV5 service() {
        return ServiceLocator.getService(WithdrawServiceV5.class);
    }

    private String loadConfig() throws InterruptedException {
        service().getGameConfig();
        return awaitEvent("withdraw_config");
    }

    /** The newbie reward puts 1000 on the balance, on the server and in the SDK. */
    private void earn() throws InterruptedException {
        ServiceLocator.getService(RedPacketServiceV3.class).getNewReward();
        awaitEvent("new_reward");
    }

    /**
     * Each poll also moves the main-looper clock on by one second so that delayed posts run, while
     * await's 10-second wall-clock limit still applies.
     */
    private JSONObject withdrawResult(int index) throws InterruptedException {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return eventData("withdraw").size() > index;
        });
        return JSON.parseObject(eventData("withdraw").get(index));
    }

    @Test
    public void gameConfigLoadsOnceAndIsPosted() throws InterruptedException {
        // The three items and titleCountConfig "3" come from the server's rewardExplain answer.
        JSONObject config = JSON.parseObject(loadConfig());
        assertEquals(3, config.getJSONArray("withdrawConfigs").size());
        assertEquals("3", config.getString("titleCountConfig"));
        // The second call's event is counted without waiting, so it is answered at once from the
        // loaded config.
        service().getGameConfig();
        assertEquals(2, eventData("withdraw_config").size());
        assertEquals(config, JSON.parseObject(eventData("withdraw_config").get(1)));
    }

    @Test
    public void failedConfigLoadPostsEmptyConfig() throws InterruptedException {
        // A 500 answer makes the service post an empty JSON object.
        server.failNextStatus = 500;
        assertEquals("{}", loadConfig());
    }

    @Test
    public void withdrawDeductsAndReports() throws InterruptedException {
        earn();
        loadConfig();
        // Item 2 costs 1000, exactly the earned balance. Success posts {}, and the reloaded item's
        // residue drops from 9 to 8.
        service().withdraw(2, "bank", "acc1", "Ann");
        assertEquals("{}", withdrawResult(0).toJSONString());
        awaitReport("JB_WITHDRAW:37.50000000");
        service().getGameConfig();
        JSONObject reloaded = JSON.parseObject(eventData("withdraw_config").get(1));
        assertEquals(8, reloaded.getJSONArray("withdrawConfigs").getJSONObject(1).getIntValue("residue"));
    }

    @Test
    public void earlyReturnsPostTheirResults() throws InterruptedException {
        // Item 1 gets residue 0 before the load, and the balance stays 0 throughout.
        server.withdrawItems.get(0).getAsJsonObject().addProperty("residue", 0);
        loadConfig();
        // No item has id 99, so the service answers with code 1002, a generic message and an
        // ERROR_WITHDRAW_1002 report.
        service().withdraw(99, "bank", "acc1", "Ann");
        assertEquals("1002", withdrawResult(0).getString("code"));
        assertEquals("Withdrawal failed, please try again", withdrawResult(0).getString("msg"));
        awaitReport("ERROR_WITHDRAW_1002");
        // Item 1 has a residue of 0, so the service answers with the come-back-tomorrow message.
        service().withdraw(1, "bank", "acc1", "Ann");
        assertEquals("Come back tomorrow to withdraw again", withdrawResult(1).getString("msg"));
        // Item 3 costs 5000 and the balance is 0, so the result is code 1005.
        service().withdraw(3, "bank", "acc1", "Ann");
        assertEquals("1005", withdrawResult(2).getString("code"));
        assertEquals("Your balance is not enough", withdrawResult(2).getString("msg"));
    }

    @Test
    public void serverErrorCodesShowTheirToasts() throws InterruptedException {
        earn();
        loadConfig();
        // The first withdrawal of item 2 succeeds and leaves the server marked as waiting.
        service().withdraw(2, "bank", "acc1", "Ann");
        withdrawResult(0);
        // The server rejects the same item and account with 100018, which the service posts as
        // 1006 together with a toast.
        service().withdraw(2, "bank", "acc1", "Ann");
        assertEquals("1006", withdrawResult(1).getString("code"));
        assertEquals("This account has already been used for this withdrawal", ShadowToast.getTextOfLatestToast());
        // A new account passes the used-account check, but the server's waiting check comes next,
        // so this request is refused with 100019.
        service().withdraw(2, "bank", "acc2", "Ann");
        withdrawResult(2);
        assertEquals("A withdrawal is still waiting to be paid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingWithdrawBlocksForNinetySeconds() throws Exception {
        earn();
        loadConfig();
        // The silent socket keeps the first withdrawal in flight, so the second call only shows
        // the in-progress toast.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            System.setProperty(BaseService.SERVER_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            service().withdraw(2, "bank", "acc1", "Ann");
            service().withdraw(2, "bank", "acc1", "Ann");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("A withdrawal is in progress, please wait", ShadowToast.getTextOfLatestToast());
            // After 91 seconds of looper time the block has lapsed, so the third call, pointed
            // back at the real server, goes through and posts {}, and ERROR_WITHDRAW_1008 reaches
            // the collectors.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
            System.setProperty(BaseService.SERVER_PROPERTY, server.address());
            service().withdraw(2, "bank", "acc1", "Ann");
            awaitReport("ERROR_WITHDRAW_1008");
            assertEquals("{}", withdrawResult(0).toJSONString());
        }
        // the stale request fails once the silent server is gone
        assertEquals("1006", withdrawResult(1).getString("code"));
    }

    @Test
    public void nextThresholdFollowsCountryAndItems() throws InterruptedException {
        // Before the load the threshold is 5000. After it, with balance 0, the threshold is item
        // 2's 1000 rather than item 1's 500, and after earning 1000 it moves to item 3's 5000.
        assertEquals(5000, service().getControl());
        loadConfig();
        assertEquals(1000, service().getControl());
        earn();
        assertEquals(5000, service().getControl());
        // getControlLocal depends on QUIZ_COUNTRY: 500 for "2" and 750000 when the value is empty.
        PrefsHelper.putString("QUIZ_COUNTRY", "2");
        assertEquals(500, WithdrawServiceV5.getControlLocal());
        PrefsHelper.putString("QUIZ_COUNTRY", "");
        assertEquals(750000, WithdrawServiceV5.getControlLocal());
    }

    @Test
    public void statusFollowsTheLoadedConfig() throws InterruptedException {
        // Before the load the title count reads 80; the load stores the server's
        // nextLevelTitleCount of 5.
        assertEquals("80", service().getTitleCountConfig());
        loadConfig();
        assertEquals("3", service().getTitleCountConfig());
        assertEquals(5, PrefsHelper.getInt(RedPacketServiceV3.KEY_NEXT_LEVEL_COUNT, 0));
        assertFalse(service().hasWithdraw());
        assertFalse(service().isEnoughLoginDays());
        earn();
        assertTrue(service().hasWithdraw());
        // The second checkLogin sets isExpired, which later turns false again with mDayCount at
        // the server's dayCount of 1.
        service().checkLogin();
        assertFalse(WithdrawServiceV5.isExpired);
        service().checkLogin();
        assertTrue(WithdrawServiceV5.isExpired);
        await(() -> !WithdrawServiceV5.isExpired);
        assertEquals(1, service().mDayCount);
    }

    @Test
    public void report300IsSentOnce() throws InterruptedException {
        // Before the config is loaded, report300 sends nothing and first_300 stays 0.
        service().report300();
        assertEquals(0, PrefsHelper.getInt("first_300", 0));
        loadConfig();
        service().report300();
        awaitReport("arriveControl");
        // The third call must not send again; waiting for the marker report gives any repeated
        // arriveControl time to arrive before the count.
        service().report300();
        Report.report("marker");
        awaitReport("marker");
        assertEquals(1, server.collected.stream().filter(request -> request.contains("arriveControl")).count());
        assertTrue(server.collected.stream().anyMatch(request -> request.contains("redpackNum")));
    }
}
