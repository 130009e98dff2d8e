/*
 * Host of quote pages that exposes their adapter, controller and page tracker, and by default says
 * it can provide quotes.
 */
package app.quotes;

public interface QuotesPageHost {
    QuotesAdapterHost getIQuotesAdapter();

    default boolean canProvideQuotes() {
        return true;
    }

    QuotesPageController quotesSubscription();

    QuotesPageTracker pageTracker();
}
