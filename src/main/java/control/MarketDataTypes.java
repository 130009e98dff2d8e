package control;

/**
 * The kinds of market data a session asks for (app.marketdata.MarketDataFlags.fromTypes).
 */
public final class MarketDataTypes {
    /** The default (real-time where permitted) market data. */
    public static final int DEFAULT = 0;

    private MarketDataTypes() {
    }
}
