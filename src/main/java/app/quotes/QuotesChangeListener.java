/*
 * Callback for a change to a quote table as a whole and for an update to one row.
 */
package app.quotes;

public interface QuotesChangeListener {
    void onChanged();

    void onRowUpdated(QuoteRow quoteRow);
}
