package app.scanner;

import atws.shared.activity.base.ExpandedRowSubscription;

/**
 * Holds the quotes of a scanner's results for its screen: the table model of the quotes, the
 * subscription of the expanded row, and the failure of the quotes request.
 */
public interface ScannerQuotesHandler {

    ExpandedRowSubscription getExpandedRowSubscription();

    ScannerQuoteTableModel getQuoteTableModel();

    void onQuotesFailed(String[] error);

    /** Subscribes the quotes again, as after the scanner's settings changed. */
    void onResubscribe();
}
