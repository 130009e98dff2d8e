/*
 * Watchlist adapter for scanner results whose column list leaves out the FIELD_49 market data
 * field.
 */
package atws.activity.quotes;

import app.marketdata.MarketDataField;
import app.quotes.QuotePage;
import app.quotes.QuotesChangeListener;
import atws.activity.base.ActivityHost;

import java.util.List;

public class ScannerQuotesAdapter extends BaseRegularQuotesFragment.WatchlistQuotesAdapter {
    public final QuotesFromScannerFragment fragment;

    public ScannerQuotesAdapter(QuotesFromScannerFragment fragment, ActivityHost frag, QuotePage group, boolean sizeWithTotal, QuotesChangeListener listener, QuotesSubscription2 parentSubscription, String layoutType) {
        // WatchlistQuotesAdapter is an inner class of BaseRegularQuotesFragment, so the fragment
        // is given as its enclosing instance.
        fragment.super(frag, group, sizeWithTotal, listener, parentSubscription, layoutType);
        this.fragment = fragment;
    }

    @Override
    public List getFields() {
        final List allFields = super.getFields();
        // Boxed so that List.remove(Object) drops the matching field value instead of removing by
        // position.
        allFields.remove(Integer.valueOf(MarketDataField.FIELD_49.intValue()));
        return allFields;
    }
}
