/*
 * Forwards events, with or without a data text, to Report, which needs the app context set.
 */
package core.sdk.base.app.report;

import core.lib.base.app.util.Report;

public class ReportHelper {
    public static void reportEvent(String event) {
        Report.report(event);
    }

    public static void reportEvent(String event, String data) {
        Report.reportWithData(event, data);
    }
}
