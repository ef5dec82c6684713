/*
 * Adds nothing, so appContext read here is the same static field as AppEnv's.
 */
package core.lib.base.app;

import core.sdk.base.app.AppEnv;

public class AppHolder extends AppEnv {
}
