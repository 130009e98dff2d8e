/*
 * Quotes fragment for a search-result page: it builds a plain QuotesSubscription restored from its
 * arguments, hides the tabs on every resume after the base resume, and titles itself with the
 * current page's name.
 */
package atws.activity.quotes;

import androidx.recyclerview.widget.RecyclerView;

import app.quotes.QuoteRow;
import atws.shared.activity.base.BaseSubscription;
import control.ConnectionController;

public class QuotesSearchFragment extends BaseRegularQuotesFragment<QuotesSubscription> {
    @Override
    public QuotesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        final QuotesSubscription q = new QuotesSubscription(createSubscriptionKey(), layoutType());
        q.restoreFromBundle(getArguments());
        return q;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        hideTabs();
    }

    @Override
    public String getTitle() {
        return pageTracker().getPageName(pageTracker().getCurrentPage());
    }

    @Override
    public void onListItemClick(int itemPosition, RecyclerView.Adapter adapter) {
        // Same rule as in QuotesFromScannerFragment: rows with getSize() true are ignored only
        // while the scanner is allowed.
        final QuoteRow row = (QuoteRow) ((QuotesAdapter) adapter).getSortedRow(itemPosition);
        if (ConnectionController.getInstance().getSubscriptionManager().isScannerAllowed()) {
            if (row.getSize()) {
                return;
            }
        }
        super.onListItemClick(itemPosition, adapter);
    }
}
