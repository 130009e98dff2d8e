package trades

/** The orders that the trades list can be sorted in; the id is what the user's choice is stored as. */
enum class TradeSortMethod(val id: String) {
    MOST_RECENT("MOST_RECENT"),
    BUYS_AND_SELLS("BUYS_AND_SELLS"),
    SELLS_AND_BUYS("SELLS_AND_BUYS"),
    ALPHABETICAL_SYMBOL("ALPHABETICAL_SYMBOL"),
    ALPHABETICAL_SYMBOL_REVERSED("ALPHABETICAL_SYMBOL_REVERSED");

    companion object {
        /** Newest trades first. */
        fun defaultSortMethod(): TradeSortMethod = MOST_RECENT

        fun b(): TradeSortMethod = defaultSortMethod()
    }
}
