package pdfmodel;

/**
 * The strategies message: its type key, by which replies reach the strategies listeners.
 */
public final class StrategiesMessage {
    public static final String KEY = "PS";

    private StrategiesMessage() {
    }
}
