package sdk.core.impl.main.net;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Patches a toast's internal handler through reflection, and does so on Android 7.1 only.
 */
public class ToastCompat {
    /**
     * On Android 7.1 a toast whose window token is already gone throws BadTokenException from
     * its internal handler; there the handler is wrapped so that the toast is dropped instead.
     */
    public static void applyCompat(Toast toast) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            return;
        }
        try {
            // mTN and mHandler are private platform fields; if either is missing or inaccessible,
            // the catch leaves the toast unpatched.
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            final Handler origin = (Handler) handlerField.get(tn);
            // The wrapper runs on the original handler's looper, so messages are still handled on
            // the same thread.
            handlerField.set(tn, new Handler(origin.getLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    try {
                        // Passing the message to origin keeps the normal show and hide handling;
                        // only BadTokenException is swallowed.
                        origin.dispatchMessage(msg);
                    } catch (WindowManager.BadTokenException ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }
}
