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

import java.util.Arrays;

import quote.ScannerQuoteRow;

import utils.DelimitedVector;

import utils.Logger2;

/**
 * Holds the scanner quote model for the activity. onStart, onCreate and onDestroy are routed to
 * the detach, reattach and attach methods below.
 */
public class ScannerQuotesSubscription
        extends StatefulActivityBase
        implements ScannerQuotesHandler {

    public ScannerQuoteTableModel quotesSubscription;

    public ScannerQuotesSubscription(final ScannerQuoteTableModel quotesSubscription, BaseSubscription.SubscriptionKey subsKey) {
        super(subsKey);
        this.quotesSubscription = quotesSubscription;
        SubscriptionKeys.register(this);
    }

    @Override
    public SubscriptionDelegate createState() {
        return new ExpandedRowSubscription(this);
    }

    /**
     * Reached from onDestroy: runs the base destroy handling, then disposes the quote model if
     * there is one.
     */
    public void attachScannerActivity(final ScannerActivity activity) {
        super.onDestroy(activity);
        if(quotesSubscription != null) {
            quotesSubscription.onDispose();
        }
    }

    /**
     * Reached from onStart: the table is unbound before the base start handling.
     */
    public void detachScannerActivity(final ScannerActivity activity) {
        activity.unbindTable();
        super.onStart(activity);
    }

    @Override
    public ExpandedRowSubscription getExpandedRowSubscription() {
        return (ExpandedRowSubscription) getState();
    }

    /**
     * Reached from onCreate: the table is bound before the base create handling.
     */
    public void reattachScannerActivity(final ScannerActivity activity) {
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
        DelimitedVector rows = new DelimitedVector();
        for (String id : ids) {
            rows.add(new ScannerQuoteRow(new QuotePersistentItem(new ConidExchange(id))));
        }
        quotesSubscription.clear();
        quotesSubscription.addItem2(rows);
    }

    @Override
    public void onQuotesFailed(String[] error) {
        Logger2.error("Failed to receive scanner quotes!" + Arrays.toString(error));

        // activity() can be null when no activity is attached; the failure is then only logged.
        final ScannerActivity scannerActivity = (ScannerActivity) activity();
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
        quotesSubscription.onHide();
        super.onResume();
        // Registration is repeated on every resume, not only in the constructor.
        SubscriptionKeys.register(this);
        Logger2.log("Scanner quotes subscribed", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The model is disposed after the base pause handling, the reverse of the order in
        // onResume.
        quotesSubscription.onDispose();
        Logger2.log("Scanner quotes unsubscribed", true);
    }

    @Override
    public void onResubscribe() {
        super.onResubscribe();

        final ScannerActivity scannerActivity = (ScannerActivity)activity();
        if( scannerActivity != null ) {
            scannerActivity.resubscribed();
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        attachScannerActivity((ScannerActivity)activity);
    }
}
