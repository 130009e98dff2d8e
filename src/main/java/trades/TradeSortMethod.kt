package trades

/** The orders that the trades list can be sorted in; the id is what the user's choice is stored as, the sort name what it shows. */
enum class TradeSortMethod(val id: String, val sortName: String) {
    MOST_RECENT("MOST_RECENT", "Most Recent"),
    BUYS_AND_SELLS("BUYS_AND_SELLS", "Buys, then Sells"),
    SELLS_AND_BUYS("SELLS_AND_BUYS", "Sells, then Buys"),
    ALPHABETICAL_SYMBOL("ALPHABETICAL_SYMBOL", "Symbol A-Z"),
    ALPHABETICAL_SYMBOL_REVERSED("ALPHABETICAL_SYMBOL_REVERSED", "Symbol Z-A");

    companion object {
        /** Newest trades first. */
        fun defaultSortMethod(): TradeSortMethod = MOST_RECENT

        fun b(): TradeSortMethod = defaultSortMethod()

        /** The method stored under the id; the default one for an unknown id. */
        fun byId(id: String?): TradeSortMethod = values().firstOrNull { it.id == id } ?: defaultSortMethod()
    }
}
