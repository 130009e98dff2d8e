package scanner;

/**
 * A subscription that keeps the market summary (the scanners' overview of the markets).
 */
public interface MarketSummary {
}
