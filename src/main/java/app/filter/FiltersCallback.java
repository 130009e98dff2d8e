package app.filter;

/**
 * The screen behind the filter pills: it clears or narrows the symbols that the list is filtered by.
 */
public interface FiltersCallback {
    /** Clears every symbol filter. */
    void resetSymbols();

    /** Drops the filter of one symbol. */
    void removeSymbol(String symbol);
}
