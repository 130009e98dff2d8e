/*
 * Drives the form for an MTA alert: it loads the alert actions through its own cache, keeps an
 * editable copy of the loaded alert, adds price-range conditions for a chosen contract, and saves
 * through the base alert activity. The `saving` flag is shared state. `saveAlert` sets it,
 * `onNewAlert` and the reload in `subscribe` clear it, and while it is set `onAlertLoaded` does
 * not refill the form. `subscribe` starts the load state, reloads actions only when needed, and
 * asks for FYI settings. The inner `FutureRollState` shows a one-button dialog and then notifies
 * the host.
 */
package app.alert;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.Fragment;

import app.alerts.ActionsLoader;
import app.alerts.Alert;
import app.alerts.AlertStates;
import app.alerts.PnlType;
import app.alerts2.AbstractAlertActivity;
import app.alerts2.AlertUtils;
import app.contract.select.ContractSelectedParcelable;
import atws.activity.base.FragmentProvider;
import atws.activity.base.SharedBaseFragment;
import atws.shared.activity.base.ActivityHost;
import atws.shared.app.AppController;
import atws.shared.app.AppWorkerThread;
import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import fyi.FyiItem;

import fyi.FyiCallback;
import fyi.FyiDataService;

import app.contracts.SecType;

import contracts.QuotePersistentItem;

import mta.MtaActionsLoader;
import mta.MtaSettings;

import resources.StringIds;
import resources.ViewIds;

import text.Logger;
import text.StringUtils;

import ui.dialog.SelectionDialog;

import app.resources2.ResourceStrings;

import utils.Logger2;
import utils.PrivacyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MTA subscription logic.
 */
public class MtaSubscriptionLogic extends AbstractAlertActivity {

    /**
     * Wraps the host's logger in PrivacyUtil, tagged with this class name.
     */
    public final Logger logger;

    /**
     * Returned as the alert store and reloaded by `subscribe`.
     */
    public final MtaActionsLoader cache = new MtaActionsLoader();

    /**
     * True from the moment `saveAlert` hands an alert to the base class until `onNewAlert` or a
     * reload in `subscribe` clears it. While true, loaded alerts are persisted but not pushed into
     * the form.
     */
    public boolean saving;
    /**
     * Raw map with boxed int option ids as keys and Boolean values. `getOption` gives null for an
     * id that was never set.
     */
    public Map optionValues = new HashMap();
    /**
     * Editable working copy, created lazily by `getAlertInfo`. Nothing shown here clears it, so
     * later loads do not replace it.
     */
    public Alert alertInfo;
    /**
     * Set by `addAlertLine`; once true, `subscribe` no longer reloads the actions cache.
     */
    public boolean fyiLoaded;

    /**
     * FYI settings item of type "TP", requested on subscribe.
     */
    public FyiItem fyiSetting;
    /**
     * Built during construction, because the inner state needs this instance's activity host.
     */
    public FutureRollState rollState = new FutureRollState();

    /**
     * Shortcut to the ConnectionController instance.
     */
    public static ConnectionController getAlertService() {
        return ConnectionController.getInstance();
    }

    @Override
    public ActionsLoader getAlertStore() {
        return cache;
    }

    public Dialog getDialog() {
        return rollState.getDialog();
    }

    public MtaSubscriptionLogic(ActivityHost host) {
        super(host);
        logger = new PrivacyUtil(host.logger(), "MtaSubscriptionLogic");
    }

    @Override
    public int getActionType() {
        return 58;
    }

    @Override
    public int getTitleId() {
        return StringIds.mta_alert_title;
    }

    @Override
    public int getErrorMessageId() {
        return StringIds.alerts_error;
    }

    /** A reset or a plain save fills the form from the loaded alert again. */
    @Override
    public void onNewAlert() {
        saving = false;
        Alert alert = getLoadedAlert();
        if (alert != null) {
            onAlertLoaded(alert);
        }
    }

    @Override
    public void onAlertSubmitted() {
        if (getAlertListener() != null) {
            getAlertListener().alertSubmited();
        }
    }

    @Override
    public void requestData(boolean forceDownloadData, Boolean sync, Runnable runOnSuccess) {
        // Replaces the loaded alert with a fresh copy of the working copy before delegating, so
        // the two never share one object.
        removeState(saveState());
        Alert alert = getAlertInfo();
        if (alert != null) {
            AlertUtils.persistAlertTemplate(alert);
            setLoadedAlert(alert.copy());
        }
        super.requestData(forceDownloadData, sync, runOnSuccess);
    }

    @Override
    public void subscribe() {
        Alert alert = getLoadedAlert();
        loadState().start();

        // The cache is reloaded only if no contract line has been added and there is either no
        // loaded alert or one that is not active. For example, an active loaded alert skips the
        // reload.
        if (!fyiLoaded && (alert == null || !AlertStates.isActive(alert.getState()))) {
            saving = false;
            cache.load(getLoadCallback(), true);
        }

        FyiDataService fyiHandler = AppController.getInstance().getFyiHandler();
        if (fyiHandler != null) {
            // The result arrives later, so `getFyiSetting` returns null until this callback has
            // run.
            fyiHandler.requestSettings(new FyiCallback(logger) {
                @Override
                public void onResult(int errorCode, List fyi) {
                    // Stored whatever errorCode is; fyiSetting holds whatever findByType returns for
                    // this result.
                    fyiSetting = FyiDataService.findByType(fyi, "TP");
                }
            });
        } else {
            logger.err(".subscribe can't request FYI settings. Manager is null");
        }
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        removeState(loadState());
        removeState(saveState());
    }

    @Override
    public void onAlertLoaded(Alert alerts) {
        // The template is persisted even while a save is in flight; only the form refresh is
        // skipped.
        AlertUtils.persistAlertTemplate(alerts);

        // Refresh the form only when no save is in progress.
        boolean saveInvoked = saving;
        if (!saveInvoked) {
            FragmentProvider activityHost = getFragmentProvider();
            if (activityHost != null) {
                Fragment f = activityHost.getFragment();
                // The form is refreshed only while the fragment still has an activity.
                if (f instanceof SharedBaseFragment && ((SharedBaseFragment) f).getActivityIfSafe() != null) {
                    AlertContext alertCtx = getAlertListener();
                    if (alertCtx != null) {
                        // Fill form's elements with data from loaded alert
                        alertCtx.updateFromAlertInfo(alerts);
                    }
                }
            }
        }
    }

    public FyiItem getFyiSetting() {
        return fyiSetting;
    }

    public Alert getAlertInfo() {
        // Returns null when there is neither a working copy nor a loaded alert.
        Alert alert = getLoadedAlert();
        if (alertInfo == null && alert != null) {
            alertInfo = alert.copy();
        }
        return alertInfo;
    }

    public Boolean getOption(int id) {
        // The int id is boxed to match the keys stored by `setOption`.
        return (Boolean) optionValues.get(id);
    }

    public AlertContext getAlertListener() {
        // Only a host that itself implements AlertContext acts as the listener; otherwise this
        // returns null.
        if (getFragmentProvider() instanceof AlertContext) {
            return (AlertContext) getFragmentProvider();
        }
        return null;
    }

    public void onSettingsChanged(ActivityHost.SubscriptionState what) {
        // Compares by reference with the save state instance.
        if (what != null && what == saveState()) {
            saveAlertNow();
        }
    }

    public void saveAlertNow() {
        saveAlert(true, null);
    }

    public void saveAlert(boolean forceDownloadAlerts, Runnable onSave) {
        Alert alert = getAlertInfo();
        // Without an alert id nothing is saved, the flag is untouched and only a warning is
        // logged.
        if (alert.getAlertId() != null) {
            // Remember that an MTA alert has been created.
            if (!AppConfig.instance.isMtaCreated()) {
                AppConfig.instance.setMtaCreated(true);
            }
            saving = true;
            showProgress();
            // Saves the working copy, not the loaded alert.
            super.saveAlert(false, alert, forceDownloadAlerts, null, onSave);
        } else {
            Logger2.warning("Can't save MTA alert, since MTA alertID is missed.");
        }
    }

    public void addAlertLine(ContractSelectedParcelable contractSelectedParcelable) {
        // Builds a text description of the selected contract, appends a high/low condition pair
        // for it to the working copy, and turns the enabled option on.
        QuotePersistentItem qpi = contractSelectedParcelable.getQuoteItem();
        StringBuilder builder = new StringBuilder();
        String secDescription = qpi.getDescription1();
        String localSymbol = qpi.getDescription2();
        String displayTitle = qpi.getDisplayTitle();
        String secType = SecType.fromCode(qpi.getSecType()).resolveName();
        CharSequence symbol = BaseUIUtil.wrapBidi(qpi.getUnderlying());

        // Build the alert name from the contract description.
        if (SecType.CFD.resolveName().equalsIgnoreCase(secType)) {
            // For a CFD this gives the underlying symbol followed by the type name.
            builder.append(symbol).append(" ").append(secType);
        } else if (SecType.WARRANT.resolveName().equalsIgnoreCase(secType) && !StringUtils.isEmpty(localSymbol)) {
            builder.append(symbol).append(" ");
            // A warrant with a parenthesis puts the type before the bracketed tail. For underlying
            // "U" and local symbol "L1 (A)", this gives "U L1 <type> (A)". The space before the
            // bracket comes from the substring.
            int brIdx = localSymbol.indexOf("(");
            if (brIdx < 0) {
                builder.append(localSymbol).append(" ").append(secType);
            } else {
                builder.append(localSymbol.substring(0, brIdx));
                builder.append(secType);
                builder.append(" ").append(localSymbol.substring(brIdx));
            }
        } else if (!StringUtils.isEmpty(secDescription) && !StringUtils.isEmpty(localSymbol)) {
            // Both descriptions present: the first description, then the local symbol.
            builder.append(secDescription);
            builder.append(" ").append(localSymbol);
        } else if (!StringUtils.isEmpty(secDescription) && StringUtils.isEmpty(localSymbol)) {
            // Only the first description present: it is followed by the type name.
            builder.append(secDescription);
            builder.append(" ").append(secType);
        } else {
            // Fallback when there is no first description: the underlying symbol and the type,
            // plus the display title in brackets if there is one.
            builder.append(symbol);
            if (!StringUtils.isEmpty(displayTitle)) {
                builder.append(" ").append(secType).append(" (").append(displayTitle).append(")");
            } else {
                builder.append(" ").append(secType);
            }
        }
        if (SecType.isFuturesCode(qpi.getSecType())) {
            // For futures the underlying symbol is prefixed once more to whatever text was built
            // above.
            builder = new StringBuilder(symbol).append(" ").append(builder);
        }
        // The high and low bounds come from the connection's MTA settings.
        MtaSettings.Range frame = getAlertService().getMtaSettings().getRange();
        String name = contractSelectedParcelable.getItemName();
        List<Alert.AlertCondition> filters = buildRangeFilters(name, builder.toString(), frame.getHigh(), frame.getLow());
        getAlertInfo().getConditions().addAll(filters);
        setOption(ViewIds.alert_enabled, Boolean.TRUE);
        fyiLoaded = true;
    }

    /**
     * Returns two SUMMARY conditions on the same contract with connector "o": one "<=" high and
     * one ">=" low. Values are written with String.valueOf, so a high of 5 becomes "5.0".
     * Arrays.asList gives a fixed-size list, which callers copy with addAll.
     */
    public static List<Alert.AlertCondition> buildRangeFilters(String name, String symbol, double high, double low) {
        Alert.AlertCondition alertFilter1 = new Alert.AlertCondition();
        alertFilter1.setContractName(name);
        alertFilter1.setType(PnlType.SUMMARY.getId());
        alertFilter1.setValue(String.valueOf(high));
        alertFilter1.setOperator("<=");
        alertFilter1.setConnector("o");
        alertFilter1.setDescription(symbol);

        Alert.AlertCondition alertFilter2 = new Alert.AlertCondition();
        alertFilter2.setContractName(name);
        alertFilter2.setType(PnlType.SUMMARY.getId());
        alertFilter2.setValue(String.valueOf(low));
        alertFilter2.setOperator(">=");
        alertFilter2.setConnector("o");
        alertFilter2.setDescription(symbol);

        return Arrays.asList(alertFilter1, alertFilter2);
    }

    public void setOption(int optionId, Boolean value) {
        optionValues.put(optionId, value);
    }

    public void showRollDialog() {
        // The dialog is not shown here; the request is queued on the worker thread.
        rollState.postShowRoll();
    }

    /**
     * Holds the roll state of the MTA alert and creates the message dialog shown for it.
     */
    public class FutureRollState extends ActivityHost.DialogState {

        /**
         * True after `postShowRoll` runs, cleared by `reset`, and reported through `isPending`.
         */
        public boolean pending;

        public FutureRollState() {
            // DialogState is an inner class of ActivityHost, so its constructor is qualified with
            // this logic's host instance.
            MtaSubscriptionLogic.this.getActivityHost().super();
        }

        @Override
        public int getDialogId() {
            return 72;
        }

        @Override
        public boolean isPending() {
            return pending;
        }

        @Override
        public void reset() {
            pending = false;
            super.reset();
        }

        @Override
        public Dialog createDialog() {
            Activity activity = MtaSubscriptionLogic.this.getActivityHost().activity();
            // Gives no dialog when the host currently has no activity.
            if (activity != null) {
                SelectionDialog messageDlg = new SelectionDialog(activity, getDialogId(), "FutureRollMsgState", true, false);
                messageDlg.setMessage(StringIds.future_roll_message);
                messageDlg.setTitle(ResourceStrings.getString(StringIds.future_roll_title));
                List<String> buttons = new ArrayList();
                // The only button; pressing it dismisses the dialog and notifies the host handler.
                buttons.add(ResourceStrings.getString(StringIds.future_roll_button) + "|s");

                messageDlg.addButtons(buttons, null, new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        MtaSubscriptionLogic.this.getActivityHost().notifyHandler();
                    }
                }, null);
                return messageDlg;
            }
            return null;
        }

        public void postShowRoll() {
            Runnable showDialog = new Runnable() {
                @Override
                public void run() {
                    // Activates the state and sets `pending` before notifying, so the handler sees
                    // the pending state when it runs.
                    activate();
                    pending = true;
                    MtaSubscriptionLogic.this.getActivityHost().notifyHandler();
                }
            };

            AppWorkerThread.getInstance().execute(showDialog);
        }
    }
}
