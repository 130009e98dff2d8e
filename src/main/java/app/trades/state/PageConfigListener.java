package app.trades.state;

/**
 * The one-shot event of the trades sort state that closes the sort sheet (TradesSortViewState
 * carries it; null when none is pending).
 */
public interface PageConfigListener {
}
