package history;

import java.util.HashMap;
import java.util.Map;

/**
 * How a chart's history is described (the form that chart settings describe a record's chart
 * in), and the period that suits each bar size.
 */
public enum HistoryFormat {
    DEFAULT;

    private static final Map<String, String> PERIOD_BY_BAR_SIZE = new HashMap<>();

    static {
        PERIOD_BY_BAR_SIZE.put("1min", "1d");
        PERIOD_BY_BAR_SIZE.put("2min", "2d");
        PERIOD_BY_BAR_SIZE.put("5min", "1w");
        PERIOD_BY_BAR_SIZE.put("15min", "1w");
        PERIOD_BY_BAR_SIZE.put("30min", "1m");
        PERIOD_BY_BAR_SIZE.put("1h", "1m");
        PERIOD_BY_BAR_SIZE.put("2h", "3m");
        PERIOD_BY_BAR_SIZE.put("3h", "3m");
        PERIOD_BY_BAR_SIZE.put("4h", "3m");
        PERIOD_BY_BAR_SIZE.put("1d", "1y");
        PERIOD_BY_BAR_SIZE.put("1w", "2y");
    }

    /** The period that shows a useful number of bars of the size, or null for an unknown size. */
    public static String periodForBarSize(String barSize) {
        return barSize == null ? null : PERIOD_BY_BAR_SIZE.get(barSize);
    }
}
