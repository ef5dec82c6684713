/*
 * Converts amount text to numbers and to display form, and never throws on bad input.
 */
package core.lib.base.common.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Amounts travel as decimal text ("1200", "12.5").
 */
public class AmountUtils {

    /**
     * Display form: grouped thousands and at most two decimals, "750000" gives "750,000". Text
     * that is not a number is returned as it is.
     */
    public static String formatAmount(String amount) {
        try {
            // A new DecimalFormat on each call, so concurrent calls share no formatter; US symbols
            // fix the separators, e.g. "1234.567" gives "1,234.57" on any locale.
            return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(amount));
        } catch (Exception e) {
            return amount;
        }
    }

    /**
     * The amount as a number; empty or invalid text is 0.
     */
    public static double parseAmount(String amount) {
        try {
            // Null text also lands in the catch and gives 0.
            return Double.parseDouble(amount);
        } catch (Exception e) {
            return 0;
        }
    }
}
