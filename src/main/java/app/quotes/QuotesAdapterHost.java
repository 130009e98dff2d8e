/*
 * Gives access to a quote adapter's page and a way to refresh its rows.
 */
package app.quotes;

public interface QuotesAdapterHost {
    QuotePage getPage();

    void refresh();
}
