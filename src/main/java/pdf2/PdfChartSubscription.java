/*
 * Keeps the PDF chart screen in step with the chart data held by the TaskRunner singleton. On
 * resume it re-queries the chart when the data is marked changed, the expiry differs or no data
 * exists, then subscribes one listener for the chart and pm keys. Chart updates go to the
 * activity's onMktData. Pm updates refresh state, redraw the activity and, if the session had user
 * changes, raise a reset-on-reconnect toast. hasPdfChanges and pdfChanged are set by reconnect and
 * refreshPdfState, and are read on resume and on pm updates.
 */
package pdf2;

import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import atws.activity.pdf.PdfChartActivity;
import atws.app.R;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;

import messages.FixMessage;

import pdf.PdfChartUserChanges;

import pdfmodel.PdfChartData;

import text.StringUtils;

import ui.dialog.OkCancelDialog;

import utils.Logger2;

import app.resources2.ResourceStrings;

public class PdfChartSubscription extends ActivityHost {

    /**
     * These are the keys the listener below accepts; it branches on chartKey and pmKey.
     */
    public static final String[] subscribeKeys = new String[]{
            PdfSubscriptionListener.chartKey,
            PdfSubscriptionListener.pmKey
    };
    public final ToastState resetOnReconnect = new ToastState(R.string.PDF_CHART_RESET_ON_RECONNECT, Toast.LENGTH_LONG);
    public final ErrorHandler errorHandler = new ErrorHandler();
    /**
     * True when the session had chart changes; the next pm update clears it and shows
     * resetOnReconnect.
     */
    public boolean hasPdfChanges;
    public final PdfChartConfirmBackState confirmBackState = new PdfChartConfirmBackState();
    /**
     * Forces the next onResume to re-query the chart; onResume resets it at its end.
     */
    public boolean pdfChanged;
    /**
     * Taken from the activity at construction and compared with the TaskRunner's expiry to decide
     * whether to re-query.
     */
    public final String expiry;

    public final class PdfChartConfirmBackState extends ConfirmState {

        @Override
        public Dialog createDialog(Activity activity, String dlgTitle, int i, int j, int k, Runnable r1, Runnable r2, Runnable r3) {
            return new OkCancelDialog(activity, 79, r1, r2, dlgTitle);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onOk() {
            // This needs an attached PdfChartActivity, because activity() is cast and called
            // without a null check.
            Logger2.debug("PdfChartSubscription.ConfirmBackState.onOk()");
            ((PdfChartActivity) PdfChartSubscription.this.activity()).backConfirmed();
        }

        public PdfChartConfirmBackState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        public void showConfirmMessage() {
            Logger2.debug("PdfChartSubscription.ConfirmBackState.showConfirmMessage()");
            showMessage(ResourceStrings.getString(R.string.ALL_USR_ADJ_WILL_BE_LOST));
        }
    }

    public final PdfSubscriptionListener chartListener = new PdfSubscriptionListener(subscribeKeys) {
        @Override
        public void onError(String subscriptionKey, String errorMsg, Integer errorCode, boolean isWarning, FixMessage fixMessage) {
            errorHandler.report(errorMsg);
            final PdfChartActivity chartActivity = (PdfChartActivity) PdfChartSubscription.this.activity();
            if (chartActivity != null) {
                chartActivity.onError();
            }
        }

        @Override
        public void onUpdate(String subscriptionKey) {
            final PdfChartActivity chartActivity = (PdfChartActivity) PdfChartSubscription.this.activity();
            if (StringUtils.equals(subscriptionKey, PdfSubscriptionListener.chartKey)) {
                if (chartActivity != null) {
                    chartActivity.onMktData();
                }
            } else if (StringUtils.equals(subscriptionKey, PdfSubscriptionListener.pmKey)) {
                // The toast shows once per set of changes, because the flag is cleared before it
                // is activated.
                if (hasPdfChanges) {
                    hasPdfChanges = false;
                    resetOnReconnect.activate();
                }
                PdfChartSubscription.this.refreshState();
                if (chartActivity != null) {
                    chartActivity.update();
                }
            }
        }
    };

    public PdfChartSubscription(final PdfChartActivity clientAppState, final BaseSubscription.SubscriptionKey key) {
        super(key);
        expiry = clientAppState.expiry();
        SubscriptionKeys.register(this);
    }

    /**
     * True when chart data exists and carries applied or pending changes; null chart data counts
     * as no changes.
     */
    public static boolean hasChangesInSession() {
        final PdfChartData _state = TaskRunner.instance().getChartData();
        return _state != null && (_state.getChanges() != null || _state.getPendingChanges() != null);
    }

    /**
     * When there are no changes to build from, it reports TO_BUILD_STRATEGY_MSG through
     * errorHandler and returns false so the caller can stop.
     */
    public boolean checkBuildStrategy() {
        final boolean hasChangesInSession = hasChangesInSession();
        if (!hasChangesInSession) {
            errorHandler.report(ResourceStrings.getString(R.string.TO_BUILD_STRATEGY_MSG));
        }
        return hasChangesInSession;
    }

    public void refreshPdfState() {
        hasPdfChanges = hasChangesInSession();
        pdfChanged = true;
    }

    public void applyChanges(final PdfChartUserChanges pdfUserChanges) {
        // Responses arrive on chartListener, so results flow back through its onUpdate and
        // onError.
        TaskRunner.instance().applyChanges(pdfUserChanges, chartListener);
    }

    /**
     * Returns true when it has shown the confirm dialog; the caller then waits for onOk, which
     * calls backConfirmed on the activity. With no changes it shows nothing and returns false.
     */
    public boolean confirmBackIfNeeded() {
        final boolean hasChangesInSession = hasChangesInSession();
        Logger2.debug("showConfirmBackDlgIfNeeded() pdfChanged=" + hasChangesInSession);
        if (hasChangesInSession) {
            confirmBackState.showConfirmMessage();
            return true;
        }
        return false;
    }

    @Override
    public void onReconnect() {
        // Both flags are set before super.onReconnect, so the next onResume re-queries and a later
        // pm update can raise the reset toast.
        hasPdfChanges = hasChangesInSession();
        pdfChanged = true;
        super.onReconnect();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
        Logger2.log("PdfChartSubscription subscribe() queryPdfChart... ", true);
        final TaskRunner taskRunner = TaskRunner.instance();
        // Example: with the same expiry, cached chart data and pdfChanged false, the query is
        // skipped and the listener is only re-subscribed.
        if (pdfChanged || !StringUtils.equals(expiry, taskRunner.getExpiry()) || taskRunner.getChartData() == null) {
            taskRunner.queryPdfChart(chartListener, expiry, pdfChanged);
        }
        // This is read before pdfChanged is reset below, and it keeps an earlier true
        // hasPdfChanges instead of overwriting it.
        if (pdfChanged && !hasPdfChanges) {
            hasPdfChanges = hasChangesInSession();
        }
        taskRunner.subscribe(chartListener);
        pdfChanged = false;
    }
}
