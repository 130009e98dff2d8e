/*
 * Registers itself as the global NumberFormatter, so formatting and parsing go through a decimal
 * format chosen by mask. Call install before relying on that instance.
 */
package atws.shared.app;

import java.text.ParseException;

import utils.NumberFormatter;
import utils.NumberUtils;

public class AppSettings extends NumberFormatter {

    public static void install() {
        NumberFormatter.setInstance(new AppSettings());
    }

    @Override
    public String format(String mask, double val) {
        return NumberUtils.getDecimalFormat(mask).format(val);
    }

    @Override
    public double parse(String mask, String str) throws ParseException {
        // Any ParseException from the decimal format reaches the caller; a successful parse is
        // widened to a double.
        return NumberUtils.getDecimalFormat(mask).parse(str).doubleValue();
    }
}
