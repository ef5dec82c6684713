/*
 * Reads the package through XSBusi.context, so this fails before XSBusiSdk.init has run.
 */
package network.report;

import sdk.core.impl.main.SdkRuntime;

public class NetworkUtils {
    /**
     * Appended to the User-Agent of the reports: the host app's package name.
     */
    public static String getAgentSuffix() {
        return " " + SdkRuntime.context.getPackageName();
    }
}
