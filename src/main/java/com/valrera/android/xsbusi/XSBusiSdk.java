/*
 * Wires the SDK up and exposes static shortcuts to it. init stores the application as the shared
 * context, starts activity tracking and asks InitConfigService to load the init config in the
 * background. The getters then read the player's balance from GameDataService, values from the
 * withdraw and red-packet services, or fields of the init config, which read as 0 or false until
 * the load finishes. Services come from ServiceLocator, so each call reaches the same instance.
 */
package com.valrera.android.xsbusi;

import android.app.Application;

import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import core.sdk.base.app.AppEnv;
import core.sdk.base.app.ad.ActivityTracker;
import core.sdk.base.support.ServiceLocator;
import core.sdk.base.support.event.EventDispatcher;

/**
 * The SDK's entry: the host app calls init once with its Application, then reaches the services
 * through ServiceLocator and receives their results on EventDispatcher.
 */
public class XSBusiSdk {

    public static void init(Application application) {
        // Set before anything else, because PrefsHelper and Report read AppEnv.appContext and fail
        // while it is null.
        AppEnv.appContext = application;
        XSBusi.context = application;
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
        // The request runs on a worker thread, so this returns before the config arrives, and
        // getters called straight after init still see the defaults.
        initConfig().checkConfigUpdate();
    }

    private static InitConfigService initConfig() {
        return ServiceLocator.getService(InitConfigService.class);
    }

    public static String getUserAmount() {
        return ServiceLocator.getService(GameDataService.class).getAmountString();
    }

    public static int getBubble() {
        return ServiceLocator.getService(WithdrawServiceV5.class).getControl();
    }

    public static int getSUCCCount() {
        return ServiceLocator.getService(RedPacketServiceV3.class).getSUCCCOUNT();
    }

    /**
     * Hands the player's current balance to the host app as the refresh_account event.
     */
    public static void refreshAccount() {
        // The balance text is spliced in without escaping, e.g. a stored "12.5" gives
        // {"amount":"12.5"}.
        EventDispatcher.getInstance().sendEvent("refresh_account", "{\"amount\":\"" + getUserAmount() + "\"}");
    }

    public static double getUsToYnRate() {
        return initConfig().getData().usToYnRate;
    }

    public static int getCombineRate() {
        return initConfig().getData().combineRate;
    }

    public static boolean getOptimizePop() {
        return initConfig().getData().optimizePop;
    }

    public static boolean bidding() {
        return initConfig().getData().bidding;
    }

    public static int getFullVideoCount() {
        return initConfig().getData().fullVideoCount;
    }

    public static boolean isShowToast() {
        return initConfig().getData().showToast;
    }

    public static boolean isBusiOpen() {
        return initConfig().getData().busiOpen;
    }
}
