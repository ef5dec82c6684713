/*
 * Shows a centered short toast over the activity held in ActivityHolder. It tells the user either
 * a fixed full-video message or how much more money is needed to reach the withdrawal amount. The
 * work is posted to that activity's UI thread, because the view and the toast must be built there.
 * For the rewarded case, a counter in SpHelper limits how often the toast appears. Its text is
 * chosen by the country code from IDT, combining XSBusiSdk.getUserAmount and XSBusiSdk.getBubble
 * through MoneyFormatter. Any failure inside is caught and logged as an event instead of crashing
 * the UI thread.
 */
package ui.rewardtoast;

import sdk.core.impl.common.util.EventLogger;
import sdk.core.impl.common.util.MoneyFormatter;
import sdk.core.impl.common.storage.SpHelper;
import sdk.core.impl.main.activity.ActivityHolder;
import sdk.core.impl.main.net.ToastCompat;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.utils.IDT;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;

import java.lang.ref.WeakReference;

public class RewardToastHelper {

    /**
     * Does nothing when no activity is held or it has been collected; the activity is copied into
     * a final local, so the posted Runnable keeps a strong reference to it until it runs.
     */
    public static void showRewardToast(boolean isFullVideo){
        WeakReference<Activity> reference = ActivityHolder.activityRef;
        if(reference != null && reference.get() != null){
            final  Activity activity=   ActivityHolder.activityRef.get();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        if(!isFullVideo){
                            //激励视频Toast提示，最多5次
                            int showTimes =SpHelper.getInt("showRewardVideoTimes",1);
                            if(showTimes>5){
                                return;
                            }
                            SpHelper.putInt("showRewardVideoTimes",showTimes+1);
                        }
                        // Inflated with a null parent, and the resulting view later becomes the
                        // toast's whole content instead of the default toast layout.
                        View view = LayoutInflater.from(activity).inflate(R.layout.ppl_layout_toast_ad_rewardtip, null);

                        TextView rewardTip = view.findViewById(R.id.rewardTip);
                        if(isFullVideo){

                            rewardTip.setText(activity.getText(R.string.reward_toast_fullvideo_content));
                        }else{
                            // The amount comes back as a string, and each branch parses it itself
                            // with Float.parseFloat or Integer.parseInt; the remaining amount is
                            // getBubble() minus that value, e.g. bubble 100 and amount "30" give
                            // 70 before formatting. A string that does not parse throws and ends
                            // in the catch below with no toast.
                            String userAmount = XSBusiSdk.getUserAmount();
                            String country = IDT.getCountry();
                            // Country codes are compared as strings with the constant first, so a
                            // null code matches nothing and falls through to the last branch; each
                            // known code picks its own message and currency symbol.
                            if("2".equals(country)){
                                // Html.fromHtml renders the font colour spans and the br line
                                // break; the first amount shown is what remains and the second is
                                // the full getBubble target.
                                rewardTip.setText(Html.fromHtml("Com mais <font color='#FFFC00'>R$ " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble() - Float.parseFloat(userAmount))) + "</font> , você pode sacar <br/><font color='#FFFC00'>R$ " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                            }else if ("5".equals(country)) {
                                rewardTip.setText(Html.fromHtml("Dapat lagi <font color='#FFFC00'>Rm " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble() - Float.parseFloat(userAmount))) + "</font> dan keluarkan <br/><font color='#FFFC00'>Rm " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                            }else if ("22".equals(country)){
                                rewardTip.setText(Html.fromHtml("Получить еще <font color='#FFFC00'>"+MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble()-Integer.parseInt(userAmount)))+" ₽</font> на вывод <br/><font color='#FFFC00'>"+MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble()))+" ₽</font>"));
                            }
                            else if ("13".equals(country)) {
                                // Here, as in one other branch, the sentence names the full target
                                // first and the remaining amount second, the reverse of the other
                                // branches.
                                rewardTip.setText(Html.fromHtml("<font color='#FFFC00'>₹ " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble())) + "</font> निकालने के लिए <font color='#FFFC00'>₹ <br/>" + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(userAmount))) + "</font> और प्राप्त करें "));
                            }
                            else if ("11".equals(country)) {
                                rewardTip.setText(Html.fromHtml("Get another <font color='#FFFC00'>R. " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(userAmount))) + "</font> to withdraw <br/><font color='#FFFC00'>R. " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));

                            }
                            else if ("12".equals(country)) {
                                rewardTip.setText(Html.fromHtml("Get another <font color='#FFFC00'>₦ " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(userAmount))) + "</font> to withdraw <br/><font color='#FFFC00'>₦ " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));

                            }
                            else if ("4".equals(country)) {
                                rewardTip.setText(Html.fromHtml("รับอีก <font color='#FFFC00'>฿ " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(userAmount))) + "</font> และถอนออก <br/><font color='#FFFC00'>฿ " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                            }
                            else if ("17".equals(country)) {
                                rewardTip.setText(Html.fromHtml("<font color='#FFFC00'>〒 " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble())) + "</font> алу үшін тағы <br/><font color='#FFFC00'>〒 " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(userAmount))) + "</font>алыңыз"));
                            }else  if ("16".equals(country)) {

                                rewardTip.setText(Html.fromHtml("Lấy thêm <font color='#FFFC00'>₫ " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(userAmount))) + "</font> rút <br/><font color='#FFFC00'>₫ " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                            }
                            else  if ("19".equals(country)) {

                                rewardTip.setText(Html.fromHtml("Tome otros <font color='#FFFC00'>ARS$ " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(userAmount))) + "</font> para retirar <br/><font color='#FFFC00'>ARS$ " + MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                            }
                            else{
                                // Default text for every country code not matched above.
                                rewardTip.setText(Html.fromHtml("Dapatkan <font color='#FFFC00'>Rp "+MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble()-Integer.parseInt(userAmount)))+"</font> lagi, Anda bisa mendapatkan <br/><font color='#FFFC00'>Rp "+MoneyFormatter.formatAmount(String.valueOf(XSBusiSdk.getBubble()))+"</font>"));
                            }

                        }

                        // The toast is created on XSBusi.context while the view was inflated from
                        // the activity; ToastCompat.applyCompat runs on it before it is configured
                        // and shown.
                        Toast toast = new Toast(XSBusi.context);
                        ToastCompat.applyCompat(toast);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(view);
                        toast.show();


                    } catch (Throwable e) {
                        // Catches Throwable, so errors as well as exceptions from parsing,
                        // inflating or showing end here; the counter may already have been
                        // advanced, so a failed toast still uses up one of the five showings.
                        EventLogger.logEvent("REWARDTOAST_ERROR");
                    }
                }
            });
        }
    }
}
