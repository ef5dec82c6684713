/*
 * Sends the error text as the event name of an ordinary report.
 */
package core.lib.base.common.utils;

import core.lib.base.app.util.Report;

public class ErrorReporter {
    public static void report(String error) {
        Report.report(error);
    }
}
