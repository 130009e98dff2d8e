package quote;

import app.quotes.QuoteRow;

import contracts.QuotePersistentItem;

/**
 * A row of a scanner's results: a contract that the scanner found, with its market data record,
 * expandable to its chart once the record has data.
 */
public class ScannerQuoteRow extends QuoteRow {

    public ScannerQuoteRow(QuotePersistentItem item) {
        super(item);
    }

    /** The contract of the row, as the chart screen gets it. */
    public QuotePersistentItem contractDetails() {
        return getItem();
    }
}
