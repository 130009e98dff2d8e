package atws.shared.ui.component;

import utils.NumberUtils;

/**
 * Reads the number a user typed into a numeric field.
 */
public class NumberParser {

    /**
     * @return the number of the text (grouping separators and a leading plus allowed), or the
     * fallback when the text holds no number
     */
    public static double parse(String text, double fallback) {
        Double value = NumberUtils.parseNumber(text);
        return value != null && !value.isNaN() ? value : fallback;
    }
}
