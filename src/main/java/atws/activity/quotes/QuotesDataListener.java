/*
 * Listens to quote-row changes for a quotes fragment. For a row with a market-data type, it may
 * post the fragment's data-availability check to the UI thread. For delayed or frozen data with a
 * non-empty security type and title, it updates the row's status and, when nothing is stored for
 * that pair, asks the fragment to show the availability dialog. Rows with other types only update
 * their status. The fragment can be swapped or cleared through setFragment, so each use reads it
 * into a local first.
 */
package atws.activity.quotes;

import atws.shared.persistent.SharedPersistentStorage;
import app.bridge.ConnectionClient;
import control.MktDataAvailability;
import app.quotes.QuoteRow;
import app.quotes.QuotesChangeListener;
import subscription.SubscriptionEntry;
import text.StringUtils;

public class QuotesDataListener implements QuotesChangeListener {

    public BaseQuotesFragment fragment;

    /**
     * One shared runnable posts the same check each time; it reads the field when it runs, so a
     * fragment cleared in the meantime is skipped.
     */
    public Runnable refreshRunnable = new Runnable() {
        public void run() {
            if (fragment != null) {
                fragment.checkDataAvailability();
            }
        }
    };

    public QuotesDataListener(BaseQuotesFragment fragment_) {
        fragment = fragment_;
    }

    @Override
    public void onRowUpdated(final QuoteRow quoteRow) {
        String type = quoteRow.getMarketData().getDataType();

        // Rows without a data type are ignored entirely.
        if (type != null) {
            if (ConnectionClient.getInstance2().shouldShowDataAvailabilityDialog()) {
                final BaseQuotesFragment quotesFragment = fragment;
                if (quotesFragment != null) {
                    quotesFragment.getActivity().runOnUiThread(refreshRunnable);
                }
            }

            if (MktDataAvailability.isDelayedOrFrozen(type)) {
                // The variable named exch holds the security type; together with the display title
                // it keys the stored availability and the subscription entry.
                final String exch = quoteRow.getQuoteItem().getSecType();
                final String symbol = quoteRow.getQuoteItem().getDisplayTitle();
                if (StringUtils.isNotEmpty(exch) && StringUtils.isNotEmpty(symbol)) {
                    quoteRow.updateMarketDataStatus();

                    if (ConnectionClient.getInstance2().shouldShowDataAvailabilityDialog()) {
                        if(SharedPersistentStorage.getInstance().getDataAvailability(exch, symbol) == null) {
                            final BaseQuotesFragment quotesFragment = fragment;
                            if (quotesFragment != null) {
                                quotesFragment.getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Read again on the UI thread, because the fragment may
                                        // have been cleared after the task was posted.
                                        BaseQuotesFragment current = fragment;
                                        if (current != null) {
                                            current.showDataAvailabilityDialog(quoteRow.getContractTitle(), new SubscriptionEntry(symbol, exch));
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                quoteRow.updateMarketDataStatus();
            }
        }
    }

    @Override
    public void onChanged() {
        if (fragment != null) {
            fragment.onQuotesAdapterChanged();
        }
    }

    public void setFragment(BaseQuotesFragment fragment_) {
        fragment = fragment_;
    }
}
