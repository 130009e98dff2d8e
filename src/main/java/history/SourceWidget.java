package history;

/**
 * The screen part that a chart history request is for: a contract's chart (quote details) or the
 * small chart of a watchlist row that is expanded. Requests of each keep their own subscriptions.
 */
public enum SourceWidget {
    QUOTE_DETAILS,
    EXPANDED_ROW
}
