/*
 * Callback for counter updates; onStatus is optional, with an empty default.
 */
package portfolio;

public interface PortfolioListener {
    void onUpdate(RecentQuotesCounters.CounterData update);
    default void onStatus(String text) {}
}
