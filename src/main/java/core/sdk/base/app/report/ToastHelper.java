/*
 * Adds nothing; ToastHelper.show is ToastUtil.show with its 7.1 guard.
 */
package core.sdk.base.app.report;

import core.lib.base.app.util.ToastUtil;

public class ToastHelper extends ToastUtil {
}
