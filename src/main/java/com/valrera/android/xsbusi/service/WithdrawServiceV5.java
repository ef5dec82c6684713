/*
 * Handles cash withdrawals and the withdrawal config that drives them. The config is loaded from
 * "osnr/rewardExplain/v1" through BaseService and guarded by the static isExpired flag and the
 * callBack flag, which decides whether a "withdraw_config" event follows. withdraw checks the
 * chosen item, its remaining uses and the user's balance, then posts "overs/withdraw". Every
 * outcome goes through sendWithdrawResult, which either reloads the config first and completes
 * three seconds later or completes right away. onWithdrawComplete clears the pending-withdraw
 * state and posts the "withdraw" event. Because that state is only cleared there, each exit path
 * of withdraw has to end in sendWithdrawResult.
 */
package com.valrera.android.xsbusi.service;

import core.lib.base.app.AppHolder;
import core.lib.base.app.util.Report;
import core.lib.base.app.util.ToastUtil;
import core.lib.base.common.ServiceLocator;
import core.lib.base.common.event.EventBus;
import core.lib.base.common.storage.SpHelper;
import core.lib.base.common.utils.AmountUtils;
import core.lib.base.common.utils.ErrorReporter;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.utils.IDT;
import com.valrera.android.sdk.utils.UtilsHelper;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.WithdrawBeanV3;
import com.valrera.android.xsbusi.module.WithdrawConfigV3;
import com.valrera.android.xsbusi.module.WithdrawItemV3;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class WithdrawServiceV5 extends BaseService<WithdrawConfigV3> {
    private static final String RESPCODE_HASDRAW = "100018";
    private static final String RESPCODE_WAIT_WITHDRAW = "100019";
    private static final int CODE_WITHDRAW_SUCCESS = 0;
    private static final int CODE_ITEM_ERROR = 1002;
    private static final int CODE_ITEM_HASDRAW_ERROR = 1003;
    private static final int CODE_ITEM_NOTENOUGH_ERROR = 1005;
    private static final int CODE_WITHDRAW_ERROR = 1006;
    private static final int CODE_WITHDRAW_TIMEOUT_ERROR = 1008;

    /**
     * getConfigDoing stops a second config fetch while one is running, and is cleared by both the
     * success and the fail-over handlers.
     */
    private volatile boolean getConfigDoing;
    /**
     * withdrawDoing and withdrawTTL form the pending-withdraw lock: withdraw sets them, and
     * onWithdrawComplete clears them. withdrawTTL holds the elapsedRealtime at which the lock was
     * taken.
     */
    private volatile boolean withdrawDoing;
    private volatile long withdrawTTL;
    private WithdrawItemV3 withdrawItem;
    Handler mHandler = new Handler();
    public int mDayCount = 0;
    private String mTitleCountConfig;

    private boolean callBack = false;


    private final String KEY_FIRST_300 = "first_300";

    public WithdrawServiceV5() {
        super();
    }

    /**
     * Returns a fixed threshold for the stored "QUIZ_COUNTRY" code, and 750000 when the code is
     * empty or not listed. getControl uses it as its fallback.
     */
    public static int getControlLocal() {
        String code = SpHelper.getString("QUIZ_COUNTRY", "");
        if (!TextUtils.isEmpty(code) && "2".equals(code)) {
            return 500;
        } else if (!TextUtils.isEmpty(code) && "5".equals(code)) {
            return 500;
        } else if (!TextUtils.isEmpty(code) && "11".equals(code)) {
            return 1000;
        } else if (!TextUtils.isEmpty(code) && "12".equals(code)) {
            return 35000;
        } else if (!TextUtils.isEmpty(code) && "4".equals(code)) {
            return 2500;
        } else if (!TextUtils.isEmpty(code) && "13".equals(code)) {
            return 5000;
        } else if (!TextUtils.isEmpty(code) && "16".equals(code)) {
            return 850 * 2000;
        } else if (!TextUtils.isEmpty(code) && "17".equals(code)) {
            return 32000;
        } else if (!TextUtils.isEmpty(code) && "19".equals(code)) {
            return 14000;
        } else if (!TextUtils.isEmpty(code) && "22".equals(code)) {
            return 5000;
        }
        return 750000;
    }

    /**
     * Linear search by id that returns null when no item matches. It reads
     * config.data.withdrawConfigs without null checks, so the config must already be loaded.
     */
    private WithdrawItemV3 getWithdrawItemById(int id) {
        for (WithdrawItemV3 item : this.config.data.withdrawConfigs) {
            if (item.id == id)
                return item;
        }
        return null;
    }

    private boolean hasTimeLimit(WithdrawItemV3 item) {
        return item.type == 1;
    }

    /**
     * Clears the pending state first, so a new withdraw can start whatever the result. Only code
     * "0" counts as success; any other result is posted on the withdraw event as it is.
     */
    final void onWithdrawComplete(WithdrawResult result) {
        // 提现完成
        withdrawDoing = false;
        withdrawTTL = 0;
        withdrawItem = null;
        if (result.code.equals("0")) {
            //提现成功发送消息
            EventBus.getInstance().post("withdraw", "{}");
            // The value is formatted with eight decimals, and any comma is turned into a dot
            // because DecimalFormat uses the default locale's decimal separator.
            DecimalFormat decimalFormat = new DecimalFormat("0.00000000");
            double value = XSBusiSdk.getUsToYnRate() * 75.0;
            String p = decimalFormat.format(value);

            p = p.replace(",", ".");
            Report.report("JB_WITHDRAW:" + p);

        } else {
            EventBus.getInstance().post("withdraw", JSON.toJSONString(result));
        }
    }

    final void refreshWithdrawConfig(final WithdrawResult result, final int delay) {
        postRequest(getRequestAction(), getRequestParams(), new RefreshCallback(result, delay));
    }

    /**
     * A result that asks for a refresh completes only after the config is reloaded and a further
     * three-second delay. The pending lock stays held until then.
     */
    private void sendWithdrawResult(WithdrawResult result) {
        if (result.refresh) {
            refreshWithdrawConfig(result, 3);
        } else {
            onWithdrawComplete(result);
        }
    }

    /**
     * Counts calls against the configured titleCountConfig, which is parsed as an integer. When
     * they match, the config is marked expired and reloaded. With dayCount 79 from the last config
     * and titleCountConfig "80", the next call reaches 80 and triggers the reload. A parse failure
     * or a missing config is caught and printed.
     */
    public void checkLogin() {
        try {
            mDayCount++;
            if (mDayCount == Integer.parseInt(config.data.titleCountConfig)) {
                WithdrawServiceV5.isExpired = true;
                checkConfigUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getRequestAction() {
        return "osnr/rewardExplain/v1";
    }

    /**
     * Returns the balance of the first non-type-1 item that the user's amount is still below. With
     * amount 120 and balances 100, 300 it returns 300. If no such item exists or any parse fails,
     * it falls back to getControlLocal.
     */
    public int getControl() {
        try {
            float userAmount = 0;
            String code = SpHelper.getString("QUIZ_COUNTRY", "");
            // For codes "2" and "5" the amount is parsed as a decimal. Any other code needs an
            // integer string, or the parse throws and the local fallback is used.
            if ("2".equals(code) || "5".equals(code)) {
                userAmount = Float.parseFloat(XSBusiSdk.getUserAmount());
            } else {
// 金额数值,不包含分
                userAmount = Integer.parseInt(XSBusiSdk.getUserAmount());
            }
            if (this.config != null && this.config.data != null && this.config.data.withdrawConfigs != null && (this.config.data.withdrawConfigs.size() > 0)) {
                for (int i = 0; i < this.config.data.withdrawConfigs.size(); i++) {
                    if (this.config.data.withdrawConfigs.get(i).type == 1) {
                        continue;
                    }
                    int balance = Integer.parseInt(this.config.data.withdrawConfigs.get(i).balance);
                    if (userAmount < balance) {
                        return balance;
                    }
                }
            }
        } catch (Exception e) {
        }

        return getControlLocal();
    }

    /**
     * When the config is expired, callBack marks the caller as waiting so that the update handlers
     * post "withdraw_config". Otherwise the cached config data is posted at once.
     */
    public void getGameConfig() {
        if (isExpired()) {
            callBack = true;
            if (!getConfigDoing) {
                getConfigDoing = true;
                checkConfigUpdate();
            }
        } else {
            getConfigDoing = false;
            EventBus.getInstance().post("withdraw_config", JSON.toJSONString(config.data));
        }
    }

    public String getTitleCountConfig() {
        return TextUtils.isEmpty(mTitleCountConfig) ? "80" : mTitleCountConfig;
    }

    /**
     * Looks only at the first item. It returns true when the amount is strictly above that item's
     * balance and the item has uses left.
     */
    public boolean hasWithdraw() {
        if (this.config != null && this.config.data != null && this.config.data.withdrawConfigs != null && this.config.data.withdrawConfigs.size() > 0) {
            WithdrawItemV3 item = this.config.data.withdrawConfigs.get(0);
            if (item == null) {
                return false;
            } else {
                if (Double.parseDouble(XSBusiSdk.getUserAmount()) > Double.parseDouble(item.balance)) {
                    if (item.residue != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the second item: false when its daysLogin is at most totalDdays, true otherwise. It is
     * also true when the config is missing or the list has only one item, since the index error is
     * caught.
     */
    public boolean isEnoughLoginDays() {
        try {
            if (this.config != null && this.config.data != null && this.config.data.withdrawConfigs != null && this.config.data.withdrawConfigs.size() > 0) {
                if (this.config.data.withdrawConfigs.get(1).daysLogin <= this.config.data.withdrawConfigs.get(1).totalDdays) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Static and so shared by every instance. It starts true so the first getGameConfig fetches
     * the config; checkLogin sets it again, and a successful update clears it.
     */
    public static volatile boolean isExpired = true;

    @Override
    public boolean isExpired() {
        return isExpired;
    }

    /**
     * A waiting caller still gets a "withdraw_config" event, with "{}" as its payload.
     */
    @Override
    public void onUpdateConfigFailOver() {
        super.onUpdateConfigFailOver();
        getConfigDoing = false;
        if (callBack) {
            EventBus.getInstance().post("withdraw_config", "{}");
            callBack = false;
        }
    }

    /**
     * Copies the day counter and title count from the fresh config and stores nextLevelTitleCount
     * under the red-packet service's key.
     */
    @Override
    public void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        isExpired = false;
        getConfigDoing = false;

        mDayCount = config.data.dayCount;
        mTitleCountConfig = config.data.titleCountConfig;
        SpHelper.putInt(RedPacketServiceV3.KEY_NEXT_LEVEL_COUNT, config.data.nextLevelTitleCount);
        if (callBack) {
            EventBus.getInstance().post("withdraw_config", JSON.toJSONString(config.data));
            callBack = false;
        }
    }

    class RefreshCallback extends ResponseCallback<WithdrawConfigV3> {
        WithdrawResult result;
        int delay;

        public RefreshCallback(WithdrawResult result, int delay) {
            this.result = result;
            this.delay = delay;
        }

        @Override
        public void onSuccess(String tag, WithdrawConfigV3 data, String msg) {
            // The fetched config replaces the current one before the original result is delivered,
            // so listeners see the updated item counts.
            config = data;
            // delay is given in seconds
            if (delay > 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onWithdrawComplete(result);
                    }
                }, delay * 1000);
            } else {
                onWithdrawComplete(result);
            }
        }

        /**
         * On failure the original result is dropped and code 1003 is sent with refresh false.
         */
        @Override
        public void onFailure(String tag, int responseCode, String msg) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR, "" + msg, false));
        }

        @Override
        public void onError(String tag, String errorCode, String msg) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR, "" + msg, false));
        }
    }

    public void onWithdrawRequestError(String msg, boolean needNotify) {
        sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_ERROR, msg, needNotify));
    }

    /**
     * Reports "arriveControl" once per install. The stored flag is set before the report, so a
     * failed report is not retried.
     */
    public void report300() {
        if (this.config != null && this.config.data != null) {
            if (SpHelper.getInt(KEY_FIRST_300, 0) == 0) {
                SpHelper.putInt(KEY_FIRST_300, 1);

                Map<String, Object> paras = new HashMap<>();
                paras.put("redpackNum", XSBusiSdk.getSUCCCount());
                Report.reportWithData("arriveControl", new Gson().toJson(paras));
            }
        }
    }

    // 兑换面值的 id
    public void withdraw(int amountId, String targetOrg, String accounts, String fullName) {
        // A second call within 90 s of a pending withdraw only shows the "in progress" toast. A
        // lock older than that is treated as stale.
        if (withdrawDoing && SystemClock.elapsedRealtime() - withdrawTTL < 1000 * 90) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(XSBusi.context, AppHolder.appContext.getString(R.string.get_moneying), Toast.LENGTH_SHORT);
                }
            });
            return;
        }

        // Reaching here with the lock still held means the old lock is past 90 s; this is reported
        // and the new withdraw goes on.
        if (withdrawDoing) {
            ErrorReporter.report("ERROR_WITHDRAW_1008");
        }
        // The lock is taken before validation, and every early return below reports through
        // sendWithdrawResult, which releases it.
        withdrawDoing = true;
        withdrawTTL = SystemClock.elapsedRealtime();

        withdrawItem = getWithdrawItemById(amountId);
        if (withdrawItem == null) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_ERROR, AppHolder.appContext.getString(R.string.withdraw_error), true));
            ErrorReporter.report("ERROR_WITHDRAW_1002");
            return;
        }
        // 取用户次数
        boolean hasLimit = hasTimeLimit(withdrawItem);
        // Type-1 items with no uses left are refused. daysUp 1 selects the "come tomorrow"
        // message, and any other value selects "already got".
        if (hasLimit && (withdrawItem.residue == 0)) {
            if (withdrawItem.daysUp == 1) {
                sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR, AppHolder.appContext.getString(R.string.come_tomorrow), true));
            } else {
                sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR, AppHolder.appContext.getString(R.string.has_got_reward), true));
            }
            return;
        }

        // 最后校验金额
        if (AmountUtils.parseAmount(withdrawItem.balance) > ServiceLocator.get(GameDataService.class).getAmount()) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_NOTENOUGH_ERROR, AppHolder.appContext.getString(R.string.rest_not_enouth), false));
            return;
        }

        //发网络上报
        try {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("n", amountId);
            paramMap.put("mobileInfo", Report.getMobileInfo());
            paramMap.put("phoneId", UtilsHelper.getAndroidid(AppHolder.appContext));
            paramMap.put("flag", Report.getFlag());
            paramMap.put("targetOrg", targetOrg);
            paramMap.put("withdrawType", 1);
            paramMap.put("networkName", IDT.getChannelAttr());
            paramMap.put("types", "101");
            paramMap.put("accountNo", accounts);
            paramMap.put("fullName", fullName);

            postRequest("overs/withdraw", paramMap, new ResponseCallback<WithdrawBeanV3>() {
                @Override
                public void onSuccess(String tag, WithdrawBeanV3 data, String msg) {
                    sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_SUCCESS, "" + data.msg, true));
                }

                @Override
                public void onFailure(String tag, int responseCode, String msg) {
                    onWithdrawRequestError("" + msg, false);
                }

                @Override
                public void onError(String tag, String errorCode, String msg) {
                    // The result is sent first, then a toast is picked by server code: 100018 for
                    // a repeated account, 100019 for not enough, and a general failure otherwise.
                    onWithdrawRequestError("" + msg, true);
                    if (RESPCODE_HASDRAW.equals(errorCode)) {
                        ToastUtil.show(XSBusi.context, AppHolder.appContext.getString(R.string.withdraw_fail_account_repeat), Toast.LENGTH_SHORT);
                    } else if (RESPCODE_WAIT_WITHDRAW.equals(errorCode)) {
                        ToastUtil.show(XSBusi.context, AppHolder.appContext.getString(R.string.withdraw_fail_not_enough), Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.show(XSBusi.context, AppHolder.appContext.getString(R.string.withdraw_fail), Toast.LENGTH_SHORT);
                    }
                }
            });
        } catch (Exception e) {
            onWithdrawRequestError(AppHolder.appContext.getString(R.string.withdraw_error), false);
        }
    }

}
