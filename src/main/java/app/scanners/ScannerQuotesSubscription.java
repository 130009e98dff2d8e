/*
 * Turns the contracts found by a scanner into quote rows and keeps their market-data listeners in
 * step with the screen's lifecycle. shareData builds one row per id, each with a record from
 * ConnectionController, replaces the model's items and adds one shared listener to every row's
 * quote record. Each record update is posted through the table model, copied onto the rows holding
 * that record, and fires a table change. onResume re-adds the listeners and onPause removes them,
 * while onStart, onCreate and onDestroy route to the detach, reattach and attach helpers.
 */
package app.scanners;

import android.app.Activity;

import app.bridge.SubscriptionKeys;

import app.scanner.ScannerQuoteTableModel;
import app.scanner.ScannerQuotesHandler;

import atws.activity.scanners.ScannerActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.activity.base.SubscriptionDelegate;

import app.contracts.ConidExchange;

import contracts.QuotePersistentItem;

import control.ConnectionController;
import control.Record;
import control.RecordListener;

import java.util.Arrays;

import quote.ScannerQuoteRow;

import utils.DelimitedVector;

import utils.Logger2;

public class ScannerQuotesSubscription
        extends StatefulActivityBase
        implements ScannerQuotesHandler {

    /**
     * Table model that holds the rows and also runs posted updates and table-change events.
     * shareData does nothing while it is null.
     */
    public ScannerQuoteTableModel quotesSubscription;

    /** The rows whose records are subscribed: the scanner's last contracts. */
    private volatile DelimitedVector m_rows = new DelimitedVector();

    /** A row's record brought its market data: the row takes the contract's names (its label) and shows its prices. */
    private final RecordListener m_rowRecords = new RecordListener() {
        @Override
        public void onRecord(final Record record) {
            // Row updates and the change event run through the model's postRunnable rather than on
            // the thread that delivered the record.
            quotesSubscription.postRunnable(() -> {
                for (Object row : m_rows) {
                    // Matches by identity, so only rows holding this exact record instance take
                    // its data.
                    if (((ScannerQuoteRow) row).record() == record) {
                        ((ScannerQuoteRow) row).getItem().setRecordData(record);
                    }
                }
                // Fires once per delivered record, even when no row matched it.
                quotesSubscription.fireTableChanged();
            });
        }
    };

    public ScannerQuotesSubscription(final ScannerQuoteTableModel quotesSubscription, BaseSubscription.SubscriptionKey subsKey) {
        super(subsKey);
        this.quotesSubscription = quotesSubscription;
        // Registers itself with SubscriptionKeys at construction, and onResume registers it again.
        SubscriptionKeys.register(this);
    }

    @Override
    public SubscriptionDelegate createState() {
        // The state is an ExpandedRowSubscription, which getExpandedRowSubscription casts back
        // from getState.
        return new ExpandedRowSubscription(this);
    }

    public void attachScannerActivity(final ScannerActivity activity) {
        // Runs the base onDestroy, then disposes the model if there is one.
        super.onDestroy(activity);
        if(quotesSubscription != null) {
            quotesSubscription.onDispose();
        }
    }

    public void detachScannerActivity(final ScannerActivity activity) {
        // The table is unbound before the base onStart runs.
        activity.unbindTable();
        super.onStart(activity);
    }

    @Override
    public ExpandedRowSubscription getExpandedRowSubscription() {
        return (ExpandedRowSubscription) getState();
    }

    public void reattachScannerActivity(final ScannerActivity activity) {
        // The table is bound before the base onCreate runs.
        activity.bindTable();
        super.onCreate(activity);
    }

    @Override
    public ScannerQuoteTableModel getQuoteTableModel() {
        return quotesSubscription;
    }

    /** The contracts the scanner found (conid@exchange, in its order) become the quote rows of the table. */
    public void shareData(String[] ids) {
        if (quotesSubscription == null) {
            return;
        }
        // Listeners on the previous rows are removed before m_rows is replaced, or those records
        // would keep posting table refreshes.
        unsubscribeRows();
        DelimitedVector rows = new DelimitedVector();
        // Rows follow the order of ids: two ids give two rows in the same order, and an empty
        // array leaves an empty table.
        for (String id : ids) {
            ScannerQuoteRow row = new ScannerQuoteRow(new QuotePersistentItem(new ConidExchange(id)));
            row.setRecord(ConnectionController.getInstance().createRecordWithSession(new ConidExchange(id), null, null));
            rows.add(row);
        }
        // A new vector replaces the old one instead of being changed in place. Because the field
        // is volatile, posted runnables see the new list.
        m_rows = rows;
        // Old items are cleared before the new rows are added, so the table never mixes two scans.
        quotesSubscription.clear();
        quotesSubscription.addItems(rows);
        // Listeners are attached only after the rows are in the model, so the first update has
        // rows to fill.
        for (Object row : rows) {
            ((ScannerQuoteRow) row).quoteRecord().addListener(m_rowRecords);
        }
    }

    /** The rows' records stop: the scanner's contracts changed or the screen went. */
    private void unsubscribeRows() {
        for (Object row : m_rows) {
            ((ScannerQuoteRow) row).quoteRecord().removeListener(m_rowRecords);
        }
    }

    @Override
    public void onQuotesFailed(String[] error) {
        Logger2.error("Failed to receive scanner quotes!" + Arrays.toString(error));

        final ScannerActivity scannerActivity = (ScannerActivity) activity();
        // No activity may be attached at this moment, in which case only the log entry remains.
        if( scannerActivity != null ) {
            scannerActivity.requestFail(error);
        }
    }

    @Override
    public void onStart(Activity activity) {
        detachScannerActivity((ScannerActivity) activity);
    }

    @Override
    public void onCreate(Activity activity) {
        reattachScannerActivity((ScannerActivity)activity);
    }

    @Override
    public void onResume() {
        // The model's onHide runs before the base resume.
        quotesSubscription.onHide();
        super.onResume();
        // Removing before re-adding keeps repeated resumes from registering the shared listener
        // twice on a row.
        unsubscribeRows();
        for (Object row : m_rows) {
            ((ScannerQuoteRow) row).quoteRecord().addListener(m_rowRecords);
        }
        SubscriptionKeys.register(this);
        Logger2.log("Scanner quotes subscribed", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The model is disposed after the base pause, and then the row listeners are dropped.
        quotesSubscription.onDispose();
        unsubscribeRows();
        Logger2.log("Scanner quotes unsubscribed", true);
    }

    @Override
    public void onResubscribe() {
        super.onResubscribe();

        final ScannerActivity scannerActivity = (ScannerActivity)activity();
        if( scannerActivity != null ) {
            // The activity is told only after the base resubscription has finished.
            scannerActivity.resubscribed();
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        attachScannerActivity((ScannerActivity)activity);
    }
}
