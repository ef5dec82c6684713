/*
 * Adds nothing; it exposes AmountUtils' parse and format methods under this name.
 */
package sdk.core.impl.common.util;

import core.lib.base.common.utils.AmountUtils;

public class MoneyFormatter extends AmountUtils {
}
