/*
 * Drives a scanner list screen: initScanner picks the scanner from the hosting fragment's intent
 * extras, binds it, then wires an adapter and a quote subscription into the fragment's ListView.
 * Subclasses supply the adapter, click listener, binding and not-found handling. onActivityResult
 * applies a scanner-details result to the stored ScannerEntry, saves through the manager and
 * resubscribes quotes, so it relies on initScanner having set adapter and quoteSubscription first.
 */
package app.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import java.util.List;

import resources.ViewIds;
import scannerdata.ScannerBlob;
import scannerdata.ScannerEntry;
import scannerdata.ScannerItem;
import scannerdata.ScannerLookup;
import scannerdata.ScannerManager;
import scannerdata.ScannerTypeEntry;
import utils.Logger2;

public abstract class ScannerFragmentBase {

    /**
     * Reused from the fragment when it already has one, otherwise created at the end of
     * initScanner.
     */
    public ScannerQuotesHandler quoteSubscription;

    public ScannerItem scanner;
    public ScannerTableBase adapter;

    public ScannerListFragment fragment;
    public View view;

    public Activity getActivity() {
        return this.fragment.getActivity();
    }

    public static View getView(ScannerFragmentBase scannerFragment) {
        return scannerFragment.view;
    }

    /**
     * The ScannerExtras parcelable supplies the first instrument code and the type code, while the
     * plain extras supply the second code and the scanner type; a missing parcelable makes params
     * null.
     */
    public static ScannerTypeEntry parseInstrumentIntent(Intent intent) {
        String instrumentCode = intent.getStringExtra("INSTRUMENT_CODE");
        ScannerDetails.ScannerExtras params = intent.getParcelableExtra(ScannerDetails.ScannerExtras.EXTRA);

        List subscriptions = DefaultScannerManager.parseScannerExtras(intent);

        String scannerType = intent.getStringExtra("SCANNER_TYPE_CODE");

        return new ScannerTypeEntry(params.getInstrumentCode(), instrumentCode, scannerType, params.getTypeCode(), subscriptions);
    }

    public static ScannerManager getScannerManager() {
        return DefaultScannerManager.getInstance();
    }

    public abstract ScannerTableBase createAdapter(ScannerQuoteTableModel model);

    public abstract AdapterView.OnItemClickListener createItemClickListener();

    public abstract void onScannerNotFound();

    public abstract void bindScanner();

    /**
     * Fragment and view are stored first so bindScanner and the not-found handler can reach them.
     */
    public void initScanner(ScannerListFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;

        BaseBundle data = fragment.getIntent().getExtras();

        String instrumentCode = data.getString("INSTRUMENT_CODE");
        String scannerDescription = data.getString("BLOB");
        String scannerName = data.getString("SCANNER_NAME");

        List<ScannerItem> repository = getScannerManager().getScannerItems();

        // A "BLOB" extra takes priority: the scanner is built from it directly and the repository
        // is not searched.
        if (scannerDescription != null) {
            scanner = new ScannerBlob(scannerName, scannerDescription);
        } else {
            // An empty repository skips the lookup and uses -1, so it always goes down the
            // not-found path, where onScannerNotFound runs and nothing is bound or wired.
            int index = repository.size() > 0 ? ScannerLookup.findIndex(repository, scannerName, instrumentCode) : -1;

            if (repository.size() == 0 || index < 0) {
                Logger2.warn(index < 0 ? "Open scanner not found! name=" + scannerName + " instrument=" + instrumentCode : "Scanners model is empty.");

                onScannerNotFound();
                return;
            }

            scanner = repository.get(index);
        }
        bindScanner();

        ScannerQuotesHandler subscription = fragment.locateScannerQuoteSubscription();

        ScannerQuoteTableModel model = subscription == null ? null : subscription.getQuoteTableModel();

        ListView listView = fragment.getListView();

        // The adapter is built only once and kept across calls, using the existing subscription's
        // model or null when there is none.
        if (adapter == null) {
            adapter = createAdapter(model);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(createItemClickListener());
        BaseUIUtil.attachEmptyView(view, listView, adapter);

        // The model is read back from the adapter because model above is null when no subscription
        // existed.
        ScannerQuoteTableModel modelReady = adapter.getScanner();
        modelReady.setScanner(scanner);

        // An existing subscription is kept; only when none exists is a new one created around the
        // adapter's model.
        quoteSubscription = subscription == null ? fragment.createScannerQuoteSubscription(modelReady) : subscription;
    }

    public void onActivityResult(int resultCode, Intent data) {
        if (resultCode == RequestCodes.SCANNER_DETAILS) {
            String instrumentCode = data.getStringExtra("INSTRUMENT_CODE");
            ScannerDetails.ScannerExtras params = data.getParcelableExtra(ScannerDetails.ScannerExtras.EXTRA);

            List subscriptions = DefaultScannerManager.parseScannerExtras(data);

            // Argument order mirrors parseInstrumentIntent: the ScannerExtras code goes first and
            // the plain extra second. A miss returns a negative index and the get below throws.
            int index = ScannerLookup.findIndex(getScannerManager().getScannerItems(), params.getInstrumentCode(), instrumentCode);

            ScannerEntry scanner = (ScannerEntry) getScannerManager().getScannerItems().get(index);

            ScannerTypeEntry type = scanner.getTypeEntry();
            type.setTypeCode(params.getTypeCode());
            type.setSubscriptions(subscriptions);

            // Saved before the table and quotes are refreshed, so the new type code and
            // subscriptions are persisted.
            getScannerManager().save();

            this.scanner = scanner;

            adapter.getScanner().setScanner(scanner);

            // Resubscribes so quotes are requested again for the updated subscriptions.
            quoteSubscription.onResubscribe();
        }
    }

    public ScannerQuotesHandler getQuoteSubscription() {
        return quoteSubscription;
    }

    public ScannerItem getScanner() {
        return scanner;
    }

    public ScannerTableBase getAdapter() {
        return adapter;
    }

    public void hideLoadingView(String[] loadingText) {
        ScannerListFragment activity = this.fragment;

        // Views may only be changed on the UI thread, so the change is posted there.
        activity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                getView(ScannerFragmentBase.this).findViewById(ViewIds.loadingProgress).setVisibility(View.GONE);
            }
        });
    }
}
