package pdfmodel;

/**
 * The probability chart message: its type key, by which replies reach the chart listeners.
 */
public final class ChartMessage {
    public static final String KEY = "PC";

    private ChartMessage() {
    }
}
