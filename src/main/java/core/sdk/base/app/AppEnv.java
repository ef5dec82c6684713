/*
 * Null until init; PrefsHelper and Report fail when used before it is set.
 */
package core.sdk.base.app;

import android.content.Context;

/**
 * The app context, set by XSBusiSdk.init.
 */
public class AppEnv {
    public static Context appContext;
}
