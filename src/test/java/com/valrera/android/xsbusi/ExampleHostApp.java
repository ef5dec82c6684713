/*
 * Drives the SDK end to end against a local stub in a single test. Every request goes over HTTP to
 * GameServerStub, and the callbacks are posted to the main looper, which Robolectric pauses. Each
 * step is therefore followed by settle, which lets those callbacks run. The listener stores each
 * redpacket_config's configId in lastPacketId, which the red-packet loop later passes back to
 * handleRedPacketClick.
 */
package com.valrera.android.xsbusi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.server.GameServerStub;
import com.valrera.android.xsbusi.service.LuckDrawServiceV3;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import java.time.Duration;

import network.report.TrackingReporter;
import ui.rewardtoast.RewardToastHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import core.lib.base.app.util.Report;
import core.sdk.base.support.ServiceLocator;
import core.sdk.base.support.event.EventDispatcher;
import core.sdk.base.support.prefs.PrefsHelper;

/**
 * A host app's part, under Robolectric: starts the game-server stand-in, points the SDK at it,
 * inits the SDK, starts an activity and calls each service once, printing every event as it arrives.
 * Run it with: mvn -q test -Dtest=ExampleHostApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {
    /**
     * Written by the event listener and read by the red-packet loop; the latest redpacket_config
     * wins.
     */
    private volatile String lastPacketId;

    /** Lets the SDK's requests answer and runs their callbacks on the main thread. */
    private static void settle(Duration advance) throws InterruptedException {
        // About one second in 40 rounds of draining the main looper and sleeping, which gives
        // worker-thread requests time to answer and post their callbacks.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Then moves the paused clock forward, so tasks posted with a delay that falls within
        // advance also run.
        shadowOf(Looper.getMainLooper()).idleFor(advance);
    }

    @Test
    public void run() throws Exception {
        GameServerStub server = new GameServerStub();
        // Set before init, so the config request sent by init already has an address.
        System.setProperty("xsbusi.server", server.address());
        // Makes the stub the HTTP proxy, so plain-HTTP requests to any host reach it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Set before init, so events from the first requests aren't dropped; it runs on whichever
        // thread sends the event.
        EventDispatcher.getInstance().setListener((name, data) -> {
            System.out.println("event " + name + ": " + data);
            if (name.equals("redpacket_config")) {
                lastPacketId = JSON.parseObject(data).getJSONObject("config").getString("configId");
            }
        });
        XSBusiSdk.init(RuntimeEnvironment.getApplication());
        // Starts an activity, so ActivityTracker has a top activity for the calls that follow.
        Robolectric.buildActivity(Activity.class).setup();
        // Lets the init config answer arrive before the first balance is printed.
        settle(Duration.ZERO);
        System.out.println("balance before: " + XSBusiSdk.getUserAmount());

        LuckDrawServiceV3 luckDraw = ServiceLocator.getService(LuckDrawServiceV3.class);
        luckDraw.onScore(25);
        System.out.println("score " + luckDraw.getScore() + ", next draw costs " + luckDraw.getNextDrawScore()
                + ", chances " + luckDraw.getLuckyDrawChanceCount());
        luckDraw.checkLuckyDrawChance();
        luckDraw.luckDraw();
        settle(Duration.ZERO);

        RedPacketServiceV3 redPacket = ServiceLocator.getService(RedPacketServiceV3.class);
        redPacket.getNewReward();
        WithdrawServiceV5 withdraw = ServiceLocator.getService(WithdrawServiceV5.class);
        withdraw.getGameConfig();
        settle(Duration.ZERO);
        System.out.println("next withdraw threshold: " + withdraw.getControl() + ", can withdraw: " + withdraw.hasWithdraw());
        withdraw.withdraw(2, "bank", "0123456789", "Ann Example");
        // Advances the paused clock four seconds after the withdraw, so work it posted with a
        // delay of up to that much also runs before report300.
        settle(Duration.ofSeconds(4));
        withdraw.report300();

        // Runs the red-packet round twice, first without video and then with it.
        for (boolean withVideo : new boolean[]{false, true}) {
            int remaining;
            // Calls syntheticCheck until it returns 0 or less, printing each value.
            do {
                remaining = redPacket.syntheticCheck();
                System.out.println("syntheticCheck: " + remaining);
            } while (remaining > 0);
            // Lets pending answers arrive, so any redpacket_config event has updated lastPacketId
            // before the click uses it.
            settle(Duration.ZERO);
            redPacket.handleRedPacketClick(lastPacketId, withVideo);
            settle(Duration.ofSeconds(1));
        }
        redPacket.onRedPacketEvent("red_show", 1);

        RewardToastHelper.showRewardToast(false);
        // Reads the text of the newest toast's rewardTip view; this fails if the last toast shown
        // had no custom view.
        System.out.println("reward toast: "
                + ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.rewardTip)).getText());

        PrefsHelper.putString("ADJUST_GAID", "example-gaid");
        Report.report("example_report");
        TrackingReporter.reportAdjustRevenue("0.015", "max", "reward_video");
        TrackingReporter.reportAdjustEvent();
        // Lets the report requests go out to the stub before its collected list is printed.
        settle(Duration.ZERO);
        System.out.println("balance after: " + XSBusiSdk.getUserAmount());
        // Prints every request the stub recorded, after all the settles, so late ones are
        // included.
        for (String request : server.collected) {
            System.out.println("collector got: " + request);
        }
        // Stopped last, so requests sent during the run still reach it.
        server.stop();
    }
}
