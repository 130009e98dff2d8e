/*
 * Loads the available date range for a contract on the PDF contract screen. loadDates shows a
 * loading state and asks TaskRunner for dates; the listener hides that state, refreshes, and tells
 * the activity through onDatesLoaded. Cancelling the loading state or calling deactivate sets
 * inactive, after which late updates and errors are dropped. The chosen contract and range are
 * stored separately through setDates.
 */
package pdf2;

import android.app.Activity;

import atws.activity.pdf.PdfContractActivity;
import atws.shared.activity.base.ActivityHost;

import app.bridge.SubscriptionKeys;

import messages.FixMessage;

import pdfmodel.PdfDateRange;

import utils.Logger2;

public class PdfContractSubscription extends ActivityHost {

    public static final String[] subscribeKeys = new String[]{PdfSubscriptionListener.updateKey};
    /**
     * Passed to loadingState as its cancel action; it runs onCancelDates.
     */
    public final Runnable cancelAction = new Runnable() {
        @Override
        public void run() {
            PdfContractSubscription.this.onCancelDates();
        }
    };
    /**
     * Set by onCancelDates and deactivate and cleared only by loadDates; while it is true the
     * listener ignores callbacks.
     */
    public boolean inactive;
    public final ActivityHandler loadingState = new ActivityHandler(true, cancelAction);
    public final ErrorHandler errorHandler = new ErrorHandler();
    public PdfDateRange dateRange;
    public String contractId;

    public final PdfSubscriptionListener datesListener = new PdfSubscriptionListener(subscribeKeys) {
        @Override
        public void onError(String key, String errorMsg, Integer errorCode, boolean isRisk, FixMessage fixMessage) {
            if (inactive) {
                // The error is only logged, so a cancelled load shows no error.
                Logger2.log("onError() comes when inactive. errorMessage=" + errorMsg, true);
                return;
            }
            errorHandler.report(errorMsg);
        }

        @Override
        public void onUpdate(String subscriptionKey) {
            if (inactive) {
                return;
            }
            loadingState.hide();
            PdfContractSubscription.this.refreshState();
            final PdfContractActivity chartActivity = (PdfContractActivity) PdfContractSubscription.this.activity();
            if (chartActivity != null) {
                chartActivity.onDatesLoaded();
            }
        }
    };

    public void deactivate() {
        inactive = true;
    }

    public PdfContractSubscription(final Activity app) {
        super(app);
        SubscriptionKeys.register(this);
    }

    public void onCancelDates() {
        // Inactive is set first so that a dates response still in flight is ignored.
        inactive = true;
        loadingState.hide();
        refreshState();
        final PdfContractActivity chartActivity = (PdfContractActivity) activity();
        if (chartActivity != null) {
            chartActivity.onDatesCancelled();
        }
    }

    public void loadDates(final String contractId) {
        // The old range is cleared so it is not read while the query runs. The contractId argument
        // is not stored here; only setDates stores a contract id.
        dateRange = null;
        loadingState.show();
        inactive = false;
        TaskRunner.instance().queryDates(contractId, datesListener);
    }

    @Override
    public void onPause() {
    }

    public void setDates(final String contractId, final PdfDateRange daterange) {
        this.contractId = contractId;
        this.dateRange = daterange;
    }

    @Override
    public void onReconnect() {
        super.onReconnect();
        updateState(loadingState);
    }

    public PdfDateRange getDateRange() {
        return dateRange;
    }

    public String getContractId() {
        return contractId;
    }

    @Override
    public void onResume() {
        final TaskRunner taskRunner = TaskRunner.instance();
        // datesListener is registered with TaskRunner on every resume, and onPause does nothing to
        // undo it.
        taskRunner.subscribe(datesListener);
    }
}
