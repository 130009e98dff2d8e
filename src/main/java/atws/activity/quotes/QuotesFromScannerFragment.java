/*
 * Quotes screen for the results of a scanner run, built on the search fragment with
 * scanner-specific adapter and subscription types. It shows the scanner panel and wires two
 * buttons. One saves the current page through QuotesPageTracker.saveToCcp and reports the outcome
 * in a snackbar. The other asks the ScannerQuotesSubscription to create a watchlist from the
 * scanner, whose failure comes back to showSnackBar through ShowScannerMessageCallback. Contract
 * details opened from here carry a transparent-activity flag, and clicks on placeholder rows are
 * ignored.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.contract.select.ContractSelectedParcelable;
import app.navigation.DialogFactory;
import app.quotes.QuotePage;
import app.quotes.QuoteRow;
import app.quotes.QuotesPageTracker;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import control.ConnectionController;
import control.Record;
import app.resources2.ResourceStrings;
import contracts.QuotePersistentItem;
import text.AppStrings;
import utils.ResultCallback;

public class QuotesFromScannerFragment extends QuotesSearchFragment {
    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean sizeWithTotal) {
        return new ScannerQuotesAdapter(this, this, page, sizeWithTotal, m_tableRowListener, quotesSubscription(), layoutType());
    }

    @Override
    public QuotesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // The key argument is ignored; the key comes from createSubscriptionKey, and the
        // subscription restores its state from the fragment arguments.
        final QuotesSubscription quotesSubscription = new ScannerQuotesSubscription(createSubscriptionKey(), layoutType());
        quotesSubscription.restoreFromBundle(getArguments());
        return quotesSubscription;
    }

    @Override
    public Intent createOpenContractDetailsIntent(QuotePersistentItem qpi, Record record, ContractSelectedParcelable[] allToSelect, boolean onlyDerivatives) {
        final Intent intent = super.createOpenContractDetailsIntent(qpi, record, allToSelect, onlyDerivatives);
        intent.putExtra("atws.activity.transparent", true);
        return intent;
    }

    @Override
    public void onListItemClick(int itemPosition, RecyclerView.Adapter adapter) {
        // Rows whose getSize() is true, such as the placeholder rows SymbolQuotesAdapter.createRow
        // adds, are swallowed, but only while the scanner is allowed; otherwise every row falls
        // through to the base handler.
        final QuoteRow row = (QuoteRow) ((QuotesAdapter) adapter).getSortedRow(itemPosition);
        if (ConnectionController.getInstance().getSubscriptionManager().isScannerAllowed()) {
            if (row.getSize()) {
                return;
            }
        }
        super.onListItemClick(itemPosition, adapter);
    }

    @Override
    public void refreshIfNeeded(boolean invalidate) {
        // do not reload Scanner
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Either button may be absent from the layout, so both lookups below are null-checked.
        BaseUIUtil.setVisibleOrGone(view.findViewById(R.id.runned_scanner_panel), true);

        final View saveSymbolsView = view.findViewById(R.id.save_symbols);
        if (saveSymbolsView != null) {
            saveSymbolsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showSnackBar posts its work to the UI thread itself, so the callback can
                    // call it from any thread; on success the returned data is cast to String and
                    // formatted into the added-as-watchlist message.
                    QuotesPageTracker.saveToCcp(pageTracker().getCurrentPage(), new ResultCallback() {
                        @Override
                        public void onError(String error) {
                            showSnackBar(error, false);
                        }

                        @Override
                        public void onSuccess(Object data) {
                            showWatchlistAdded((String) data);
                        }

                        public void showWatchlistAdded(String data) {
                            showSnackBar(AppStrings.format(ResourceStrings.getString(R.string.SCANNER_ADDED_AS_WATCHLIST), data), true);
                        }
                    });
                }
            });
        }

        final View createWatchlistView = view.findViewById(R.id.add_to_monitor);
        if (createWatchlistView != null) {
            createWatchlistView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The third value becomes currentlyOpenInRoot and the fourth the
                    // WatchlistCallback's openInRoot, which OpenMainActivityCallback later uses to
                    // choose how the root activity is opened.
                    final Bundle args = getArguments();
                    final String scannerId = args.getString("atws.activity.QuotesFromScannerActivity.scannerId");
                    final String pageName = args.getString("atws.quotes.pageName");
                    final boolean openInRoot = args.getBoolean("atws.activity.QuotesFromScannerActivity.scannerReadOnly");
                    final boolean showScannerSnackBar = args.getBoolean("atws.intent.collapse.stack.on.done");
                    final QuotesSubscription2 subscription = quotesSubscription();
                    // Nothing happens if the subscription is not a ScannerQuotesSubscription.
                    if (subscription instanceof ScannerQuotesSubscription) {
                        ((ScannerQuotesSubscription) subscription).createWatchlistFromScanner(scannerId, pageName, openInRoot, showScannerSnackBar);
                    }
                }
            });
        }
    }

    /**
     * Shows the message as a snackbar in the fragment's activity when that activity has a
     * coordinator view. Failing that, it shows a long Toast in DialogFactory's current activity,
     * and with neither the message is dropped. The success flag reaches only the snackbar.
     */
    public void showSnackBar(final String message, final boolean success) {
        BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
            @Override
            public void run() {
                final View coordinatorLayout;
                final Activity currentActivity = activity();
                if (currentActivity != null) {
                    coordinatorLayout = currentActivity.findViewById(R.id.coordinator);
                } else {
                    coordinatorLayout = null;
                }
                if (coordinatorLayout != null) {
                    BaseUIUtil.showSnackbar(currentActivity, coordinatorLayout, message, success);
                } else if (DialogFactory.getCurrentActivity() != null) {
                    Toast.makeText(DialogFactory.getCurrentActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
