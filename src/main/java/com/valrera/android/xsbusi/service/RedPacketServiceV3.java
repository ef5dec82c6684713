/*
 * Runs the cash red-packet flow: it fetches a packet's amounts from the server, keeps each packet
 * as a RedPacketRewardConfig in rewardConfigMap under its configId, and later claims it, sometimes
 * after a video ad that unlocks an extra amount. Results go out as EventDispatcher events rather
 * than return values: "redpacket_config" after a fetch, "redpacket_got" after a claim, and
 * "new_reward" for the newcomer reward. syntheticCheck counts down a stored remaining count and
 * starts a gate fetch when it runs out. handleRedPacketClick or the id-based getRedPacketReward
 * then claims the stored config, while rewardDoingSet refuses a second claim of an id whose ad
 * claim is still running. Progress that must outlive the process, such as the success count, user
 * level and last forced-video position, is kept in PrefsHelper.
 */
package com.valrera.android.xsbusi.service;

import core.sdk.base.support.event.EventDispatcher;
import core.sdk.base.support.util.NumberUtils;
import core.sdk.base.support.prefs.PrefsHelper;
import core.sdk.base.support.ServiceLocator;
import core.sdk.base.app.ad.ActivityTracker;
import core.sdk.base.app.ad.BiddingStrategyManager;
import core.sdk.base.app.AppEnv;
import core.sdk.base.app.report.ReportHelper;
import core.sdk.base.app.report.ToastHelper;
import ui.rewardtoast.RewardToastHelper;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardResult;
import com.valrera.android.xsbusi.module.AdRule;
import com.valrera.android.xsbusi.module.RedPacketConfigResult;
import com.valrera.android.xsbusi.module.RedPacketConfigV2;
import com.valrera.android.xsbusi.module.RedPacketGetResult;
import com.valrera.android.xsbusi.module.RedPacketRewardConfig;
import com.valrera.android.xsbusi.module.RedPacketValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 现金红包流程
 */
public class RedPacketServiceV3 extends BaseService<RedPacketConfigV2> {


    /**
     * Configs waiting to be claimed, keyed by configId; an entry is removed only by a successful
     * claim, so a failed claim can be retried with the same id.
     */
    private Map<String, RedPacketRewardConfig> rewardConfigMap = new HashMap<>();
    /**
     * Ids whose ad-backed claim is in progress; an id is added just before an ad is shown and
     * removed when the ad fails or the claim request answers.
     */
    private Set<String> rewardDoingSet = new HashSet<>();
    /**
     * Bound to the main looper, so the no-video claim in handleRedPacketClick runs on the UI
     * thread whatever thread called it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Together with isBusiness, caches XSBusiSdk.isBusiOpen after the first syntheticCheck, so
     * later changes to that flag are not seen by this instance.
     */
    private volatile boolean isGotBusiness = false;
    private volatile boolean isBusiness = false;


    /**
     * Preference keys for the level and next-level count that a successful gate claim copies from
     * the server response.
     */
    public static String KEY_USER_LEVEL = "USER_LEVEL";
    public static String KEY_NEXT_LEVEL_COUNT = "NEXT_LEVEL_TITLE_COUNT";


    /**
     * Holds the last forced-video position as "ruleStart_rateIndex_gate", written by saveLastForce
     * and split again in hasExtraReward.
     */
    private final static String LAST_FORCE_INFO = "LAST_FORCE_INFO";

    /**
     * Number of gate packets claimed so far; the next gate fetched is this value plus one.
     */
    private static final String KEY_SUC_COUNT = "DT_SUC_COUNT";
    /**
     * One-shot flag stored as 1 by setReport300 and tested by hasReport300.
     */
    private static final String KEY_300_REPORT = "REPORT_300";

    /**
     * Calls left before syntheticCheck fetches the next gate packet; read as -1 until the first
     * check stores a value.
     */
    private static final String KEY_REMAINING_COUNT = "remaining_count";

    //记录当前红包关卡， 需要初始化
    private int redCount = 0;


    // 领取超时的兜底回调
    private Runnable redPacketFallbackTask = new Runnable() {
        @Override
        public void run() {
            // Fallback if a claim request gets no answer within 5 seconds (posted in
            // getRedPacketReward). It reports -4 with a random id, so the id matches no stored
            // config and releases nothing in rewardDoingSet.
            sendRedPacketRewardCallback(new RedPacketRewardResult(-4, AppEnv.appContext.getString(R.string.red_receiving), UUID.randomUUID().toString(), false, "0"));
        }

    };

    /**
     * Created with the looper of the thread that builds the service; it runs the 5-second claim
     * timeout, which every sendRedPacketRewardCallback cancels.
     */
    private Handler mHandler = new Handler();


    public RedPacketServiceV3() {
        // The inherited config field gets an empty RedPacketConfigV2 when BaseService has not set
        // one.
        if (config == null) {
            config = new RedPacketConfigV2();
        }

    }


    // 组合率
    private int getCombineRate() {
        // Number of syntheticCheck calls between two gate packets; read on each use, so a new
        // value takes effect at the next reset.
        return XSBusiSdk.getCombineRate();
    }


    private String getLastForce() {
        // Null when no video has been forced yet; hasExtraReward then starts each rule from its
        // first rate.
        return PrefsHelper.getString(LAST_FORCE_INFO, null);
    }


    /**
     * Claims a stored packet by id. Without an extra-reward video it claims the base amount at
     * once; otherwise it picks an ad type, shows the ad and claims with the extra only when the ad
     * reports a reward. A missing config or an id already in progress yields a -1 "redpacket_got"
     * event.
     */
    private void getRedPacketReward(String configId) {
        final RedPacketRewardConfig config = rewardConfigMap.get(configId);
        if (config == null) {
            sendRedPacketRewardCallback(new RedPacketRewardResult(-1, AppEnv.appContext.getString(R.string.not_found_red_config), configId, false, "0", 1));
            return;
        }
        // No ad here means the id is not added to rewardDoingSet, so repeated calls can each send
        // a claim request until one succeeds.
        if (!config.hasExtraRewardv2) {
            //没有视频信息
            getRedPacketReward(config, false);
            return;
        }
        if (rewardDoingSet.contains(configId)) {
            //正在领取
            sendRedPacketRewardCallback(new RedPacketRewardResult(-1, AppEnv.appContext.getString(R.string.red_receiving), configId, false, "0", config.realSource));
            return;
        }
        // Marked before the ad starts so a second call while it plays is refused above; onFail or
        // the claim response releases it.
        rewardDoingSet.add(configId);
        //视频信息
        final AdData data = new AdData();

        data.setId(config.realSource + "");
        data.setSource(config.realSource + "");
        JSONObject object = new JSONObject();
        if (config.isFullVideo) {
            // With bidding on, the highest of the three full-video CPMs picks the type, and ties
            // go to kwaiFullCpm, then bigoFullCpm, then maxFullCpm; e.g. 2.0, 2.0 and 1.0 give
            // "full_video2" because kwaiFullCpm is tested first.
            if (XSBusiSdk.bidding()) {
                double maxFullCpm = BiddingStrategyManager.getMaxFullVideo().getCpm();
                double kwaiFullCpm = BiddingStrategyManager.getKwaiFullVideo().getCpm();
                double bigoFullCpm = BiddingStrategyManager.getBigoFullVideo().getCpm();
                double max = Math.max(Math.max(maxFullCpm, kwaiFullCpm), bigoFullCpm);
                if (max == kwaiFullCpm) {
                    data.setType("full_video2");
                } else if (max == bigoFullCpm) {
                    data.setType("full_video3");
                } else {
                    data.setType("full_video");
                }
                try {
                    object.put("ad_cpm_max", String.valueOf(maxFullCpm));
                    object.put("ad_cpm_kwai", String.valueOf(kwaiFullCpm));
                    object.put("ad_cpm_bigo", String.valueOf(bigoFullCpm));
                    object.put("ad_type", data.getType());
                    // The bids and the chosen type are reported as BIDDING_RESULT before showAd is
                    // called; a JSON failure only skips the report.
                    ReportHelper.reportEvent("BIDDING_RESULT", object.toString());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                data.setType("full_video");
            }
            data.setCdIgnor(true);
        } else {
            // Otherwise all six bids compete, tested in the order maxRewardCpm, maxFullCpm,
            // kwaiFullCpm, kwaiRewardCpm, bigoRewardCpm, with bigoFullCpm as the leftover; e.g.
            // rewards 1.2/1.5/0.9 and fulls 1.0/1.5/0.8 give max 1.5, which matches kwaiFullCpm
            // first, so "full_video2".
            if (XSBusiSdk.bidding()) {
                double maxFullCpm = BiddingStrategyManager.getMaxFullVideo().getCpm();
                double maxRewardCpm = BiddingStrategyManager.getMaxRewardVideo().getCpm();
                double kwaiFullCpm = BiddingStrategyManager.getKwaiFullVideo().getCpm();
                double kwaiRewardCpm = BiddingStrategyManager.getKwaiRewardVideo().getCpm();
                double bigoFullCpm = BiddingStrategyManager.getBigoFullVideo().getCpm();
                double bigoRewardCpm = BiddingStrategyManager.getBigoRewardVideo().getCpm();

                double maxMax = Math.max(maxRewardCpm, maxFullCpm);
                double maxKwai = Math.max(kwaiRewardCpm, kwaiFullCpm);
                double maxBigo = Math.max(bigoFullCpm, bigoRewardCpm);
                double max = Math.max(Math.max(maxMax, maxKwai), maxBigo);
                if (max == maxRewardCpm) {
                    data.setType("reward_video");
                } else if (max == maxFullCpm) {
                    data.setType("full_video");
                } else if (max == kwaiFullCpm) {
                    data.setType("full_video2");
                } else if (max == kwaiRewardCpm) {
                    data.setType("reward_video2");
                } else if (max == bigoRewardCpm) {
                    data.setType("reward_video3");
                } else {
                    data.setType("full_video3");
                }
                try {
                    // Unlike the full-video branch, the report carries each pair's larger bid
                    // rather than single bids.
                    object.put("ad_cpm_max", String.valueOf(maxMax));
                    object.put("ad_cpm_kwai", String.valueOf(maxKwai));
                    object.put("ad_cpm_bigo", String.valueOf(maxBigo));
                    object.put("ad_type", data.getType());
                    ReportHelper.reportEvent("BIDDING_RESULT", object.toString());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                data.setType("reward_video");
            }
        }
        data.setRedPacket(true);
        XSAdSdk.showAd(data, new XSAdSdk.AdCallback() {
            @Override
            public void onReward() {
                // The reward callback claims with the extra amount; rewardDoingSet is released
                // when that claim answers.
                getRedPacketReward(config, true);
            }

            @Override
            public void onFail() {
                // A failed ad releases the id, shows a toast when an activity is on top, and still
                // claims the base amount without the extra.
                rewardDoingSet.remove(configId);
                if (ActivityTracker.topActivity != null && ActivityTracker.topActivity.get() != null) {
                    ToastHelper.show(XSBusi.context, ActivityTracker.topActivity.get().getString(R.string.video_fail), Toast.LENGTH_LONG);
                }
                getRedPacketReward(config, false);
            }

            @Override
            public void onShow() {
                if (ActivityTracker.topActivity != null && ActivityTracker.topActivity.get() != null) {
                    // Only the plain "full_video" and "reward_video" types get a hint toast; the
                    // "2" and "3" variants show none.
                    if ("full_video".equals(data.getType())) {
                        ToastHelper.show(XSBusi.context, ActivityTracker.topActivity.get().getString(R.string.video_close_five), Toast.LENGTH_SHORT);
                    } else if ("reward_video".equals(data.getType())) {
                        ToastHelper.show(XSBusi.context, ActivityTracker.topActivity.get().getString(R.string.video_no_close), Toast.LENGTH_SHORT);
                    }
                }
                EventDispatcher.getInstance().sendEvent("reward_video_play", "{}");
                if (XSBusiSdk.isShowToast()) {
                    // The reward toast is posted one second after the ad shows, on a Handler tied
                    // to the thread running onShow.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RewardToastHelper.showRewardToast(config.isFullVideo);
                        }
                    }, 1000);
                }
            }
        });
    }


    private boolean hasReport300() {
        // True once setReport300 has stored 1; any other stored value reads as false.
        return PrefsHelper.getInt(KEY_300_REPORT, 0) == 1;

    }


    private boolean isFullVideoMode(int gate) {
        // Gates up to and including XSBusiSdk.getFullVideoCount use full-screen video; e.g. with a
        // count of 3, gates 1 to 3 do and gate 4 does not.
        return gate <= XSBusiSdk.getFullVideoCount();
    }


    private void saveLastForce(int lastTimes, int lastTimesIndex, int gate) {
        // Stored as text, e.g. rule start 1, rate index 0 and gate 3 become "1_0_3";
        // hasExtraReward reads the parts back in this order.
        PrefsHelper.putString(LAST_FORCE_INFO, lastTimes + "_" + lastTimesIndex + "_" + gate);
    }


    /**
     * Any exception while building the JSON is dropped, and no "new_reward" event is sent in that
     * case.
     */
    private void sendNewRewardAction(int rtnCode, String strValue) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("amount", strValue);
            jsonObject.put("code", rtnCode);
            EventDispatcher.getInstance().sendEvent("new_reward", jsonObject.toString());
        } catch (Exception e) {

        }

    }


    private void sendRedPacketRewardCallback(RedPacketRewardResult result) {
        // Any result, success or error, cancels the pending 5-second timeout; since one Runnable
        // is shared, this also cancels a timeout armed for another claim still waiting.
        mHandler.removeCallbacks(redPacketFallbackTask);
        EventDispatcher.getInstance().sendEvent("redpacket_got", JSON.toJSONString(result));

    }

    private void sendWinRedPacketConfigCallback(RedPacketConfigResult result) {

        EventDispatcher.getInstance().sendEvent("redpacket_config", JSON.toJSONString(result));

    }


    /**
     * Builds a no-video config with realSource 11, which getRedPacketReward sends to the default
     * draw endpoint with redPackType 11.
     */
    public String getDoubleRewardConfig() {

        int rcount = this.redCount;
        // redCount is 0 until a gate packet is fetched by this instance; then the gate is derived
        // from the saved success count, e.g. 7 claims give 8.
        if (rcount == 0) {
            int sucCount = getSUCCCOUNT();
            rcount = sucCount + 1;
        }
        RedPacketRewardConfig config = new RedPacketRewardConfig();
        config.realSource = 11;
        config.source = 1001;
        config.hasExtraRewardv2 = false;
        config.times = rcount;
        config.index = rcount;
        // showRedUI is always the inverse of XSBusiSdk.getOptimizePop.
        if (XSBusiSdk.getOptimizePop()) {
            config.showRedUI = false;
        } else {
            config.showRedUI = true;
        }
        // Only the id is returned; the config stays in rewardConfigMap until a claim with that id
        // succeeds.
        rewardConfigMap.put(config.configId, config);
        return config.configId;
    }


    public void getNewReward() {
        Map<String, Object> map = new HashMap<>();
        // Draws the newcomer reward with no parameters; the balance is updated under source 1007
        // only when amount and balance both come back non-empty, but a code-0 "new_reward" event
        // is sent either way with whatever amount came back.
        postRequest("osnr/newer/draw", map, new ResponseCallback<RedPacketGetResult>() {
            @Override
            public void onError(String tag, int error, String extra) {
                sendNewRewardAction(-1, "0");
            }

            @Override
            public void onError(String tag, String error, String extra) {
                sendNewRewardAction(-1, "0");
            }

            @Override
            public void onSuccess(String tag, RedPacketGetResult result, String extra) {
                if (!TextUtils.isEmpty(result.data.amount) && !TextUtils.isEmpty(result.data.balance)) {
                    //领取成功设置余额
                    GameDataService gameDataService = ServiceLocator.getService(GameDataService.class);
                    //新手福利
                    gameDataService.onReward(1007, result.data.amount, result.data.balance);
                }
                //新手福利领取提示
                sendNewRewardAction(0, result.data.amount);

            }
        });

    }


    public int getSUCCCOUNT() {
        // 0 before any gate packet has been claimed.
        return PrefsHelper.getInt(KEY_SUC_COUNT, 0);
    }


    /**
     * Builds a no-video task config; times is sent as taskId to the task claim endpoint and passed
     * to TaskService.taskGot on success.
     */
    public String getTaskRewardConfig(int times) {
        RedPacketRewardConfig config = new RedPacketRewardConfig();
        config.realSource = 9;
        config.source = 1001;
        config.hasExtraRewardv2 = false;
        config.times = times;
        config.index = times;
        if (XSBusiSdk.getOptimizePop()) {
            config.showRedUI = false;
        } else {
            config.showRedUI = true;
        }
        rewardConfigMap.put(config.configId, config);
        return config.configId;
    }

    public int getUserLevelStr() {
        // Level stored by the last successful gate claim, 0 if none.
        return PrefsHelper.getInt(KEY_USER_LEVEL, 0);
    }

    /**
     * Fetches a packet's amounts and stores a new config. Type 1 is the gate packet: it asks for
     * gate successes+1 from "osnr/gt/rpV1" and records that gate in redCount; any other type is
     * sent with only redPackType. The outcome goes out as "redpacket_config", code 0 with the
     * config, or -1 when data is missing or the request fails.
     */
    public void getWinRewardConfig(final int redPackType) {

        Map<String, Object> map = new HashMap<>();

        String apiUri = "xigua/redpack/info/show/v1";

        int gateNumber = getSUCCCOUNT();

        if (redPackType == 1) {
            gateNumber = getSUCCCOUNT() + 1;
            this.redCount = gateNumber;
            map.put("gateNumber", gateNumber);
            map.put("questionId", gateNumber);
            map.put("openTag", 0);
            apiUri = "osnr/gt/rpV1";
        } else {
            map.put("redPackType", redPackType);
        }

        // Captured for the callback; for types other than 1 it is the plain success count and goes
        // unused.
        final int currentCount = gateNumber;

        postRequest(apiUri, map, new ResponseCallback<RedPacketValue>() {
            @Override
            public void onSuccess(String tag, RedPacketValue rt, String extra) {
                boolean hasVideo = false;
                if (rt.data != null) {
                    //存入配置
                    RedPacketRewardConfig info = new RedPacketRewardConfig();
                    info.realSource = redPackType;
                    info.source = 1001;
                    // Both amounts arrive as strings and are parsed with NumberUtils.parseAmount.
                    info.value = NumberUtils.parseAmount(rt.data.amount);
                    info.videoValue = NumberUtils.parseAmount(rt.data.videoAmount);
                    info.type = 3;

                    if (redPackType == 1) {
                        // The forced-video rule is checked against the gates already claimed
                        // (currentCount - 1) and, with save true, advances the stored position
                        // when it fires, while the full-screen choice uses the new gate; e.g.
                        // after 4 claims, gate 5 checks hasExtraReward(4) and isFullVideoMode(5).
                        hasVideo = hasExtraReward(currentCount - 1, true);
                        info.hasExtraRewardv2 = hasVideo;
                        if (hasVideo) {
                            info.isFullVideo = isFullVideoMode(currentCount);
                        }
                        info.times = currentCount;
                        info.index = currentCount;
                    } else {
                        // Other packet types always need a reward video, never a full-screen one.
                        info.hasExtraRewardv2 = true;
                        info.isFullVideo = false;
                    }
                    if (XSBusiSdk.getOptimizePop()) {
                        info.showRedUI = false;
                    } else {
                        info.showRedUI = true;
                    }
                    rewardConfigMap.put(info.configId, info);

                    sendWinRedPacketConfigCallback(new RedPacketConfigResult(0, "", info));
                } else {
                    //返回数据有问题
                    sendWinRedPacketConfigCallback(new RedPacketConfigResult(-1, AppEnv.appContext.getString(R.string.red_package_config_error), null));

                }
            }

            // Both error overloads send the same -1 config result.
            @Override
            public void onError(String tag, int error, String extra) {
                //请求出错
                sendWinRedPacketConfigCallback(new RedPacketConfigResult(-1, AppEnv.appContext.getString(R.string.red_package_config_error), null));

            }

            @Override
            public void onError(String tag, String error, String extra) {
                //请求出错
                sendWinRedPacketConfigCallback(new RedPacketConfigResult(-1, AppEnv.appContext.getString(R.string.red_package_config_error), null));

            }
        });

    }


    /**
     * Handles a tap on a packet. Without video it defers to the id-based getRedPacketReward on the
     * main thread; with video it always shows an ad chosen from all six bids, whatever
     * XSBusiSdk.bidding or isFullVideo say, and claims with the extra only on reward.
     */
    public void handleRedPacketClick(final String configId, boolean allowVideo) {
        if (!allowVideo) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getRedPacketReward(configId);
                }
            });
        } else {
            final RedPacketRewardConfig config = rewardConfigMap.get(configId);
            // An unknown id returns silently here, with no event, unlike the no-video path which
            // reports -1.
            if (config == null) {
                return;
            }
            if (rewardDoingSet.contains(configId)) {
                //正在领取
                sendRedPacketRewardCallback(new RedPacketRewardResult(-1, AppEnv.appContext.getString(R.string.red_receiving), configId, false, "0", config.realSource));
                return;
            }
            rewardDoingSet.add(configId);
            //视频信息
            final AdData data = new AdData();

            data.setId(config.realSource + "");
            data.setSource(config.realSource + "");
            final JSONObject object = new JSONObject();
            double maxFullCpm = BiddingStrategyManager.getMaxFullVideo().getCpm();
            double maxRewardCpm = BiddingStrategyManager.getMaxRewardVideo().getCpm();
            double kwaiFullCpm = BiddingStrategyManager.getKwaiFullVideo().getCpm();
            double kwaiRewardCpm = BiddingStrategyManager.getKwaiRewardVideo().getCpm();
            double bigoFullCpm = BiddingStrategyManager.getBigoFullVideo().getCpm();
            double bigoRewardCpm = BiddingStrategyManager.getBigoRewardVideo().getCpm();

            double maxMax = Math.max(maxRewardCpm, maxFullCpm);
            double maxKwai = Math.max(kwaiRewardCpm, kwaiFullCpm);
            double maxBigo = Math.max(bigoFullCpm, bigoRewardCpm);
            double max = Math.max(Math.max(maxMax, maxKwai), maxBigo);
            // Same tie order as in getRedPacketReward: maxRewardCpm, maxFullCpm, kwaiFullCpm,
            // kwaiRewardCpm, bigoRewardCpm, else "full_video3".
            if (max == maxRewardCpm) {
                data.setType("reward_video");
            } else if (max == maxFullCpm) {
                data.setType("full_video");
            } else if (max == kwaiFullCpm) {
                data.setType("full_video2");
            } else if (max == kwaiRewardCpm) {
                data.setType("reward_video2");
            } else if (max == bigoRewardCpm) {
                data.setType("reward_video3");
            } else {
                data.setType("full_video3");
            }
            try {
                object.put("ad_cpm_max", String.valueOf(maxMax));
                object.put("ad_cpm_kwai", String.valueOf(maxKwai));
                object.put("ad_cpm_bigo", String.valueOf(maxBigo));
                object.put("ad_type", data.getType());
                ReportHelper.reportEvent("BIDDING_RESULT", object.toString());
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            data.setRedPacket(true);
            XSAdSdk.showAd(data, new XSAdSdk.AdCallback() {
                @Override
                public void onReward() {
                    getRedPacketReward(config, true);
                }

                @Override
                public void onFail() {
                    // Here a failed ad claims nothing: it releases the id and reports -3, leaving
                    // the packet in rewardConfigMap for another try.
                    rewardDoingSet.remove(configId);
                    ToastHelper.show(XSBusi.context, "Video playback failed, please try again", Toast.LENGTH_LONG);
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-3, "", configId, false, "0", config.realSource));
                }

                @Override
                public void onShow() {
                    // No hint toast or delayed reward toast on this path, only the play event.
                    EventDispatcher.getInstance().sendEvent("reward_video_play", "{}");
                }
            });
        }
    }


    // 判断是否满足视频广告的条件
    public boolean hasExtraReward(int gate, boolean save) {
        // Decides whether gate needs a forced video from InitConfigService's AdRule list. A rule
        // applies when gate lies in times[0]..times[1], where -1 means no bound, and the first
        // rule whose spacing is met returns true. Spacing continues from the stored position when
        // it came from a rule with the same start, else begins from the rule start.
        InitConfigService initConfigService = ServiceLocator.getService(InitConfigService.class);
        List<AdRule> cfgs = initConfigService.getForceCfgs();
        if (cfgs != null && !cfgs.isEmpty()) {
            for (AdRule cfg : cfgs) {
                if (cfg.times[0] != -1 && gate < cfg.times[0]) continue;
                if (cfg.times[1] != -1 && gate > cfg.times[1]) continue;
                String last = getLastForce();
                //设置初始值， 因为是次数，最小是1
                int lastTimes = -1;
                int lastTimesIndex = -1;
                int lastGate = 0;
                if (!TextUtils.isEmpty(last)) {
                    String[] params = last.split("_");
                    // The stored text must have three parts, as saveLastForce writes it.
                    lastTimes = NumberUtils.parseInt(params[0]);
                    lastTimesIndex = NumberUtils.parseInt(params[1]);
                    lastGate = NumberUtils.parseInt(params[2]);
                }
                // Same rule as last time, so rate is walked in a cycle. E.g. times {1,10}, rate
                // {3,2}: gate 3 first fires (1+3-1) and saves "1_0_3"; index 1 then needs gate 3+2
                // = 5, saving "1_1_5"; index 2 wraps to 0, so the next force needs gate 5+3 = 8.
                if (lastTimes == cfg.times[0]) {
                    //用上次的值继续排列判断
                    int nextIndex = lastTimesIndex + 1;
                    if (nextIndex > cfg.rate.length - 1) {
                        //从新开始计算
                        nextIndex = 0;
                    }
                    // A rule in range but not spaced enough does not return, so later rules are
                    // still checked.
                    if (gate >= lastGate + cfg.rate[nextIndex]) {
                        //强制
                        //保存层级值，规则对应id，和规则序列值
                        if (save) {
                            // With save false the stored position is left alone, so the check can
                            // be asked without advancing the cycle.
                            saveLastForce(cfg.times[0], nextIndex, gate);
                        }
                        return true;
                    }
                    //不成功的话，不生效

                } else {
                    //用最小值开始算，相当于从0开始
                    if (gate >= cfg.times[0] + cfg.rate[0] - 1) {
                        //强制
                        //保存层级值，规则对应id，和规则序列值
                        if (save) {
                            // Index 0 is stored, so the next force for this rule uses rate[1], or
                            // rate[0] again when rate has one entry.
                            saveLastForce(cfg.times[0], 0, gate);
                        }
                        return true;
                    }

                }
            }
        }

        // No rules, or none both in range and spaced enough, means no forced video.
        return false;
    }


    public void onRedPacketEvent(String event, int type) {
        // Reports the event with the source type, the saved success count and the current balance;
        // any exception is dropped.
        try {
            JSONObject object = new JSONObject();
            object.put("source", type + "");
            object.put("redCount", getSUCCCOUNT() + "");
            object.put("balance", ServiceLocator.getService(GameDataService.class).getAmountString());
            ReportHelper.reportEvent(event, object.toString());
        } catch (Exception exception) {
        }
    }


    public void setReport300() {
        PrefsHelper.putInt(KEY_300_REPORT, 1);
    }


    /**
     * getRedPacketReward sets this to the claimed gate's number, and the next gate fetch asks for
     * this value plus one.
     */
    public void setSUCCCount(int count) {
        PrefsHelper.putInt(KEY_SUC_COUNT, count);
    }


    /**
     * 任务完成次数检测
     *
     * @return
     */
    public synchronized int syntheticCheck() {
        //探测一次之后， 后续将无效，为的是提升性能，此处有可能出现异常结果，看概率呗，也无所谓
        if (!isGotBusiness) {
            isGotBusiness = true;
            isBusiness = XSBusiSdk.isBusiOpen();
        }
        if (!isBusiness) {
            //不触发合成弹窗
            return 0;
        }

        // Counts calls down to zero: with a combine rate of 3 the first call gives 2, then 1, then
        // 0, which stores 3 again and fetches a gate packet, so from then on every third call
        // fetches one.
        int rc = PrefsHelper.getInt(KEY_REMAINING_COUNT, -1);
        int currCount = -1;
        if (rc == -1) {
            //首次安装，从配置拿值
            currCount = getCombineRate() - 1;
        } else {
            //不是首次安装，用保存的剩余次数
            currCount = rc - 1;
        }

        if (currCount <= 0) {
            //重置剩余次数并请求红包配置
            PrefsHelper.putInt(KEY_REMAINING_COUNT, getCombineRate());
            getWinRewardConfig(1);
        } else {
            PrefsHelper.putInt(KEY_REMAINING_COUNT, currCount);
        }

        // The count left is returned, 0 or less when a fetch was just started; 0 is also returned
        // when business is closed, so the value alone does not tell these apart.
        return currCount;
    }


    /**
     * Sends the claim request for a stored config. Only source 1001 is handled, and every config
     * built here uses it; realSource picks the endpoint: 1 the gate claim with rewardType 1 for
     * the video extra, 9 the task claim, and any other value the draw by type. A 5-second timeout
     * is armed first and cleared by the first result sent.
     */
    private void getRedPacketReward(final RedPacketRewardConfig rewardConfig, final boolean withExtra) {
        final Map<String, Object> params = new HashMap<>();

        String configUri = null;
        //红包流程的获取奖励
        if (rewardConfig.source == 1001) {
            switch (rewardConfig.realSource) {
                case 1:
                    params.put("gateNumber", rewardConfig.times);
                    params.put("questionId", rewardConfig.index);
                    params.put("rewardType", withExtra ? 1 : 0);
                    configUri = "osnr/gt/rdV1";
                    break;
                case 9:
                    params.put("taskId", rewardConfig.index);
                    params.put("taskType", 0);
                    configUri = "osnr/task/draw";
                    break;
                default:
                    params.put("redPackType", rewardConfig.realSource);
                    configUri = "xigua/redpack/info/draw";
                    break;
            }
        } else {
            sendRedPacketRewardCallback(new RedPacketRewardResult(-1, AppEnv.appContext.getString(R.string.unsupport_red_package_type), rewardConfig.configId, false, "0", rewardConfig.realSource));
            return;
        }
        // Armed after the endpoint is chosen, so the unsupported-source return above never leaves
        // a timeout pending.
        mHandler.postDelayed(redPacketFallbackTask, 5000);
        ResponseCallback<RedPacketGetResult> resultResponseCallback = new ResponseCallback<RedPacketGetResult>() {
            @Override
            public void onError(String tag, int error, String extra) {
                rewardDoingSet.remove(rewardConfig.configId);
                sendRedPacketRewardCallback(new RedPacketRewardResult(-1, AppEnv.appContext.getString(R.string.network_error_check), rewardConfig.configId, false, "0", rewardConfig.realSource));
            }

            @Override
            public void onError(String tag, String error, String extra) {
                rewardDoingSet.remove(rewardConfig.configId);
                sendRedPacketRewardCallback(new RedPacketRewardResult(-1, AppEnv.appContext.getString(R.string.network_error_check), rewardConfig.configId, false, "0", rewardConfig.realSource));


            }

            @Override
            public void onSuccess(String tag, RedPacketGetResult result, String extra) {
                // The id is released on every response; when amount or balance comes back empty
                // the config stays in rewardConfigMap and a -1 result is sent, so the same id can
                // be claimed again.
                rewardDoingSet.remove(rewardConfig.configId);
                //请求成功
                if (!TextUtils.isEmpty(result.data.amount) && !TextUtils.isEmpty(result.data.balance)) {
                    //领取成功设置余额
                    //清除配置
                    rewardConfigMap.remove(rewardConfig.configId);
                    // For gate packets the claimed gate becomes the new success count, and the
                    // level and next-level count are stored from the response before
                    // WithdrawServiceV5.checkLogin runs.
                    if (rewardConfig.realSource == 1) {
                        //保存红包次数
                        setSUCCCount(rewardConfig.times);

                        //保存当前领取到的数额
                        params.put("amount", result.data.amount);
                        int oldLevel = PrefsHelper.getInt(KEY_USER_LEVEL, 0);
                        int currLevel = result.data.level;
                        if (oldLevel != currLevel) {
                            //更新user level
                            PrefsHelper.putInt(KEY_USER_LEVEL, currLevel);
                        }
                        PrefsHelper.putInt(KEY_NEXT_LEVEL_COUNT, result.data.nextLevelTitleCount);

                        ServiceLocator.getService(WithdrawServiceV5.class).checkLogin();
                    } else if (rewardConfig.realSource == 9) {
                        //任务奖励领取完成
                        ServiceLocator.getService(TaskService.class).taskGot(rewardConfig.times);
                        try {
                            ReportHelper.reportEvent("taskFinish");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Each successful claim updates the balance through GameDataService under the
                    // config's source and refreshes the account before the result event goes out.
                    GameDataService gameDataService = ServiceLocator.getService(GameDataService.class);

                    gameDataService.onReward(rewardConfig.source, result.data.amount, result.data.balance);
                    //同步玩家信息
                    XSBusiSdk.refreshAccount();
                    // The success event carries withExtra and the parsed amount, so listeners can
                    // tell a video-extra claim from a base one.
                    RedPacketRewardResult successResult = new RedPacketRewardResult(0, "", rewardConfig.configId, withExtra, NumberUtils.parseAmount(result.data.amount), rewardConfig.realSource);
                    sendRedPacketRewardCallback(successResult);
                    try {
                        // "redGot" is reported for each successful claim, plus "redGotVideo" when
                        // the video extra was claimed; report errors are dropped.
                        ReportHelper.reportEvent("redGot");
                        if (withExtra) {
                            //视频额外领取
                            ReportHelper.reportEvent("redGotVideo");
                        }
                    } catch (Exception e) {

                    }

                } else {
                    //领取失败
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-1, AppEnv.appContext.getString(R.string.network_error_check), rewardConfig.configId, false, "0", rewardConfig.realSource));

                }
            }
        };

        postRequest(configUri, params, resultResponseCallback);

    }


}
