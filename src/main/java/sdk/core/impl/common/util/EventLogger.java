/*
 * Sends the event as a plain report without data.
 */
package sdk.core.impl.common.util;

import core.lib.base.app.util.Report;

public class EventLogger {
    public static void logEvent(String event) {
        Report.report(event);
    }
}
