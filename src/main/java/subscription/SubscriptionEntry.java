package subscription;

/**
 * What a market data subscription is for: a symbol (or conid) on an exchange. Its id is the key
 * under which the answer about its data availability is kept.
 */
public class SubscriptionEntry {
    public final String symbol;
    public final String exchange;

    public SubscriptionEntry(String symbolOrConid, String exchange) {
        this.symbol = symbolOrConid;
        this.exchange = exchange;
    }

    /** "symbol@exchange", or the symbol alone without an exchange. */
    public String getId() {
        return exchange == null || exchange.isEmpty() ? symbol : symbol + "@" + exchange;
    }

    /** What the availability answer is shown for: the symbol, and the exchange where one is given. */
    public String getDetails() {
        return exchange == null || exchange.isEmpty() ? symbol : symbol + " (" + exchange + ")";
    }

    /** The text a message about this entry shows: its details. */
    public String getText() {
        return getDetails();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SubscriptionEntry && getId().equals(((SubscriptionEntry) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
