package pdfmodel;

/**
 * The strategy trade message: its type key, by which replies reach the trade listeners.
 */
public final class TradeMessage {
    public static final String KEY = "PT";

    private TradeMessage() {
    }
}
