/*
 * Number helpers: lenient parsing with a fallback, and truncation to two decimals.
 */
package ralleren.bsd.backseat.classes;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {
    /**
     * Trims and then parses; a null text or text like "abc" returns defaultValue.
     */
    public static double tryParseDouble(String text, double defaultValue) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Rounds down to whole cents: 3.519 gives 3.51. */
    public static double roundDownDecimalFormatter(double value) {
        // Going through String.valueOf keeps 3.51 exact, while new BigDecimal(3.51) would hold
        // 3.50999… and truncate to 3.50.
        return new BigDecimal(String.valueOf(value)).setScale(2, RoundingMode.DOWN).doubleValue();
    }
}
