/*
 * Controls the PDF strategies screen. onResume builds a key from the delta-neutral, max-legs and
 * stock-leg settings and queries strategies only when that key differs from the last one. One
 * listener handles two keys: strategy updates refresh state and call onStrategiesLoaded, while pp
 * updates and errors go to the expanded-row delegate from createState. Strategy errors show
 * through errorState, a toast re-shown every second by a CountDownTimer; other errors go to
 * errorHandler. A reconnect clears active and finishes the activity.
 */
package pdf2;

import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.app.Dialog;
import android.os.CountDownTimer;
import android.widget.Toast;

import atws.activity.pdf.PdfStrategiesActivity;
import atws.app.R;
import atws.shared.activity.base.StateHost;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.activity.base.SubscriptionDelegate;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.AppSettings;

import ui.dialog.OkCancelDialog;

import messages.FixMessage;

import pdfmodel.StrategyFilter;

import app.resources2.ResourceStrings;

import text.StringUtils;

import utils.HtmlText;
import utils.Logger2;

public class PdfStrategiesSubscription extends StatefulActivityBase {

    public static final String[] subscribeKeys = new String[]{
            PdfSubscriptionListener.strategyKey,
            PdfSubscriptionListener.ppKey
    };
    /**
     * Cleared only by onReconnect; callers read it through isActive.
     */
    public boolean active = true;
    /**
     * Stored for callers through the getter and setter; updateStrategies in the adapter accepts
     * such a row and matches it by name.
     */
    public PdfStrategiesTableRow selectedStrategy;
    public final ErrorHandler errorHandler = new ErrorHandler();
    public final PdfStrategiesConfirmResetState resetConfirm = new PdfStrategiesConfirmResetState();
    /**
     * Set by a strategy error and cleared by the next strategy update; callers read it through
     * isErrorShown.
     */
    public boolean errorShown;
    /**
     * Settings key of the last query; it is null before the first query.
     */
    public String lastKey;


    /**
     * Example: true, 3 and false give "true;3;false", so a change in any one setting changes the
     * key.
     */
    public static String buildKey(boolean deltaNeutral, int maxLegs, boolean includeStockLeg) {
        return "" + deltaNeutral + ';' + maxLegs + ';' + includeStockLeg;
    }

    public final class PdfStrategiesConfirmResetState extends ConfirmState {
        @Override
        public Dialog createDialog(final Activity activity, final String dlgTitle, final int i, final int j, final int k, final Runnable r1, final Runnable r2, final Runnable r3) {
            return new OkCancelDialog(activity, 79, r1, r2, dlgTitle);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onOk() {
            // This needs an attached PdfStrategiesActivity, because activity() is cast and called
            // without a null check.
            Logger2.debug("PdfStrategiesSubscription.ConfirmBackState.onOk()");
            ((PdfStrategiesActivity) PdfStrategiesSubscription.this.activity()).resetConfirmed();
        }

        public PdfStrategiesConfirmResetState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        public void showConfirmMessage() {
            Logger2.debug("PdfStrategiesSubscription.ConfirmBackState.showConfirmMessage()");
            showMessage(ResourceStrings.getString(R.string.ALL_USR_ADJ_WILL_BE_LOST));
        }
    }

    public final PdfSubscriptionListener strategiesListener = new PdfSubscriptionListener(subscribeKeys) {
        @Override
        public void onError(String subscriptionKey, String errorMsg, Integer errorCode, boolean isWarning, FixMessage fixMessage) {
            if (StringUtils.equals(subscriptionKey, strategyKey)) {
                // HTML in the message is reduced to plain text before it goes to errorState.
                final String msg = HtmlText.toPlainText(errorMsg);
                errorState.setMessage(msg, 11);
                errorShown = true;
                return;
            } else if (StringUtils.equals(subscriptionKey, ppKey)) {
                // Chart errors appear inside the expanded row when the request id matches.
                // Otherwise they fall through to errorHandler. getState is assumed to be the
                // delegate from createState.
                if (((PdfExpandedRowSubscription) getState()).updateChartData(errorMsg, errorCode, isWarning, fixMessage)) {
                    return;
                }
            }
            errorHandler.report(errorMsg);
        }

        @Override
        public void onUpdate(String subscriptionKey) {
            final PdfStrategiesActivity chartActivity = (PdfStrategiesActivity) PdfStrategiesSubscription.this.activity();
            if (StringUtils.equals(subscriptionKey, strategyKey)) {
                // A successful strategy load clears the error flag.
                errorShown = false;
                PdfStrategiesSubscription.this.refreshState();
                if (chartActivity != null) {
                    chartActivity.onStrategiesLoaded();
                }
            } else if (StringUtils.equals(subscriptionKey, ppKey)) {
                ((PdfExpandedRowSubscription) getState()).refreshChart();
            }
        }
    };

    public PdfStrategiesSubscription(final Activity clientAppState) {
        super(clientAppState);
        SubscriptionKeys.register(this);
    }

    public StateHost getRowListener() {
        // Casts the state from createState, which is a PdfExpandedRowSubscription.
        return (StateHost) getState();
    }

    @Override
    public SubscriptionDelegate createState() {
        return new PdfExpandedRowSubscription(this);
    }

    public boolean isActive() {
        return active;
    }

    public PdfStrategiesTableRow getSelectedStrategy() {
        return selectedStrategy;
    }

    public void setSelectedStrategy(final PdfStrategiesTableRow row) {
        this.selectedStrategy = row;
    }

    @Override
    public void onReconnect() {
        // After a reconnect the screen is closed rather than re-queried; active is set false and
        // refreshState runs before finish.
        active = false;
        refreshState();
        final Activity clientAppState = activity();
        if (clientAppState != null) {
            clientAppState.finish();
        }
    }

    public void attachErrorState() {
        updateState(errorState);
    }

    public class PdfStrategiesErrorState extends ToastState {
        /**
         * The toast is kept from createToast so that dismiss and the timer can cancel or re-show
         * it.
         */
        public Toast errorToast;
        /**
         * Non-null while re-show ticks should run; dismiss and onFinish set it to null.
         */
        public CountDownTimer countdown;

        public PdfStrategiesErrorState() {
            super();
        }

        @Override
        public void dismiss() {
            super.dismiss();
            if (countdown != null) {
                // The timer is stopped before the toast is cancelled, so no tick re-shows a
                // cancelled toast.
                countdown.cancel();
            }
            countdown = null;
            if (errorToast != null) {
                errorToast.cancel();
            }
            PdfStrategiesSubscription.this.updateState(this);
        }

        @Override
        public void showIn(final Activity activity) {
            // Requires a PdfStrategiesActivity; any other activity throws ClassCastException.
            showError((PdfStrategiesActivity) activity);
        }

        @Override
        public Toast createToast() {
            // The created toast is stored as well as returned.
            return errorToast = super.createToast();
        }

        @Override
        public void onExpired() {
        }

        public void showError(final PdfStrategiesActivity chartActivity) {
            super.showIn(chartActivity);

            // The timer below reads errorToast, which createToast sets, so the toast must exist by
            // this point.
            chartActivity.onError();

            // re-shows the toast every second until shortly before its duration ends
            countdown = new CountDownTimer((errorToast.getDuration() - 2) * 1000, 1000L) {
                @Override
                public void onFinish() {
                    // countdown is cleared before updateState, so onTick's guard stops any further
                    // re-show.
                    countdown = null;
                    PdfStrategiesSubscription.this.updateState(PdfStrategiesErrorState.this);
                }

                @Override
                public void onTick(long l) {
                    if (countdown != null) {
                        errorToast.show();
                    }
                }
            };
            countdown.start();
        }
    }

    public final PdfStrategiesErrorState errorState = new PdfStrategiesErrorState();

    public PdfSubscriptionListener getListener() {
        return strategiesListener;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
        final AppConfig appSettings = AppSettings.instance;
        final boolean deltaNeutral = appSettings.isPdfDeltaNeutral();
        // getPdfMaxLegs returns a string, and a non-numeric value makes parseInt throw
        // NumberFormatException.
        final int maxLegs = Integer.parseInt(appSettings.getPdfMaxLegs());
        final boolean includeStockLeg = appSettings.isPdfIncludeStockLeg();
        Logger2.log("PdfStrategiesSubscription subscribe() deltaNeutral=" + deltaNeutral + "; numberOfLegs=" + maxLegs + ", includeStockLeg=" + includeStockLeg, true);
        final String key = buildKey(deltaNeutral, maxLegs, includeStockLeg);
        // Resuming with unchanged settings does nothing, so the shown list and expanded rows stay
        // as they are.
        if (!StringUtils.equals(key, lastKey)) {
            Logger2.log(" subscribe key changed - subscribing: queryStrategies(" + key + ")...", true);
            lastKey = key;
            ((PdfStrategiesActivity) activity()).collapseAllRows();
            TaskRunner.instance().queryStrategies(strategiesListener, deltaNeutral, maxLegs, includeStockLeg, StrategyFilter.DEFAULT);
            super.onResume();
            Logger2.log("PdfStrategiesSubscription subscribed ", true);
        } else {
            Logger2.log(" subscribe key was not changed - do nothing", true);
        }
    }

    public void showConfirmReset() {
        Logger2.debug("PdfStrategiesSubscription.showConfirmResetDlg()");
        resetConfirm.showConfirmMessage();
    }

    public boolean isErrorShown() {
        return errorShown;
    }
}
