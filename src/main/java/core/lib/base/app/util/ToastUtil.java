/*
 * Builds a platform toast and passes it through ToastCompat before show, so the guard is in place
 * before the toast displays.
 */
package core.lib.base.app.util;

import android.content.Context;
import android.widget.Toast;

import sdk.core.impl.main.net.ToastCompat;

public class ToastUtil {
    public static void show(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        ToastCompat.applyCompat(toast);
        toast.show();
    }
}
