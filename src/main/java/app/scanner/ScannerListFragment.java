package app.scanner;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

/**
 * The screen part that shows a scanner's results: its list, the intent that named the scanner,
 * and the quotes subscription that it keeps across recreation.
 */
public interface ScannerListFragment {

    Activity getActivity();

    Intent getIntent();

    ListView getListView();

    /** The quotes subscription kept for this screen, null where there is none yet. */
    ScannerQuotesHandler locateScannerQuoteSubscription();

    ScannerQuotesHandler createScannerQuoteSubscription(ScannerQuoteTableModel model);
}
