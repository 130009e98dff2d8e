package utils;

import java.text.ParseException;

/**
 * Formats and parses numbers by decimal-format masks; the app installs its implementation.
 */
public abstract class NumberFormatter {

    private static NumberFormatter s_instance;

    public static void setInstance(NumberFormatter instance) {
        s_instance = instance;
    }

    public static NumberFormatter getInstance() {
        return s_instance;
    }

    public abstract String format(String mask, double value);

    public abstract double parse(String mask, String text) throws ParseException;
}
