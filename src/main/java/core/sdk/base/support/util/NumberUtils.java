/*
 * Parses numbers leniently, returning 0 instead of throwing.
 */
package core.sdk.base.support.util;

import java.math.BigDecimal;

import core.lib.base.common.utils.AmountUtils;

public class NumberUtils {

    /**
     * 0 when the text is not an integer.
     */
    public static int parseInt(String value) {
        try {
            // Trims first, so " 42 " gives 42; null ends in the catch and gives 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The amount in plain decimal text without trailing zeros ("12.50" gives "12.5"); empty or
     * invalid text gives "0".
     */
    public static String parseAmount(String amount) {
        // Stripping 1000.0 leaves 1E+3, which toPlainString prints as "1000", so the result never
        // uses exponent form.
        return BigDecimal.valueOf(AmountUtils.parseAmount(amount)).stripTrailingZeros().toPlainString();
    }
}
