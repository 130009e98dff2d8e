package utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Legs of a combo as an order shows them ("Buy 1 A<br>Sell 2 B"): selling the combo does the
 * opposite on each leg.
 */
public final class LegsDescriptionUtils {

    private static final Pattern SIDE = Pattern.compile("\\b(Buy|Sell)\\b");

    private LegsDescriptionUtils() {
    }

    /** For a sell order ('S') each leg's Buy and Sell swap; any other side keeps the legs. */
    public static String forSide(String legs, char side) {
        if (legs == null || side != 'S') {
            return legs;
        }
        Matcher m = SIDE.matcher(legs);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, "Buy".equals(m.group(1)) ? "Sell" : "Buy");
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
