package history;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds the symbol of a chart history request: what each bar carries. The symbol is the data
 * source (e.g. TRADES, MIDPOINT, BID_ASK) followed by its options, each behind a '#':
 * "#TRADES#OHLC#volume#DIV".
 */
public final class HistoryUtils {

    /** The option that asks open, high and low besides the close of each bar (bar and candle charts). */
    public static final String BAR_OPTION = "OHLC";

    private HistoryUtils() {
    }

    /**
     * The source's symbol with the chart's options: the bar option for a bar chart, then the chosen
     * options and the default ones, each once (empty ones left out).
     */
    public static String buildSymbol(String symbol, boolean barFamily, String[] options, String[] defaultOptions) {
        Set<String> parts = new LinkedHashSet<>();
        if (symbol != null) {
            add(parts, symbol.split("#"));
        }
        if (barFamily) {
            parts.add(BAR_OPTION);
        }
        add(parts, options);
        add(parts, defaultOptions);
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append('#').append(part);
        }
        return sb.toString();
    }

    private static void add(Set<String> parts, String[] options) {
        if (options != null) {
            for (String option : options) {
                if (option != null && option.length() > 0) {
                    parts.add(option);
                }
            }
        }
    }
}
