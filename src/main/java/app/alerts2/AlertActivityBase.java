package app.alerts2;

import account.Account;
import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import app.alerts.Alert;
import app.alerts.AlertStates;

import app.resources2.ResourceStrings;

import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import utils.Logger2;

import java.util.AbstractCollection;
import java.util.ArrayList;

/**
 * Controller used to coordinate the UI interactions, subscriptions and business
 * logic for alerts
 */
public abstract class AlertActivityBase {
    /**
     * Names of existing alerts from the launching intent, never null after initialize; used only
     * to reject a duplicate name for a new alert.
     */
    public ArrayList alertNames;
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {//  handle button click
            if (view == toggleButton) {
                toggleActive();
            } else if (view == submitButton) {
                submitChanges();
            }
        }
    };

    /**
     * Counts as triggered when AlertStates treats the state as closed; such alerts lose the submit
     * button in updateButtons.
     */
    public static boolean isAlertTriggered(Alert alert) {
        return alert != null && AlertStates.isClosed(alert.getState());
    }

    public static boolean isEditable(Alert alert) {
        // Grouping by precedence: (done or state "Triggered") and not recurring, or closed in any
        // case. A recurring alert is editable only when closed.
        return alert != null && ((alert.isDone() || StringUtils.areEqual(alert.getState(), "Triggered")) && !alert.isRecurring() || AlertStates.isClosed(alert.getState()));
    }

    public Long alertId;
    public ConditionCallbacks subscription;
    public OrderFormPanel presenter;
    public final OrderConditionsView activity;
    public Button toggleButton;
    public Button submitButton;

    public AlertActivityBase(OrderConditionsView activity) {
        this.activity = activity;
    }

    public Runnable applyAction = new Runnable() {
        @Override
        public void run() {
            // A new alert (no id) is saved with activation requested; for an existing alert null
            // leaves its active state unchanged.
            applyChanges(true, alertId == null ? Boolean.TRUE : null);//  a new alert gets activated
        }
    };
    public Runnable reloadAction = new Runnable() {
        @Override
        public void run() {
            onDataReady();
        }
    };
    public Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            finishActivity();
        }
    };


    /**
     * Configures a dialog to be displayed using {@link Activity#showDialog(int)}
     */
    public Dialog createDialog(int id) {//  Prompts for exit confirmation if there are changes
        // Id 4 must match the showDialog(4) call in onBackRequested; any other id yields null.
        if (id == 4) {
            return createConfirmDialog();
        }
        return null;
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the host never runs its own back handling; other keys
        // pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackRequested();
            return true;
        }
        return false;
    }

    /**
     * Called to trigger a refresh
     */
    public void refresh() {//  update the display based on Alert data
        updateAlertInfo(subscription.getOrderCopy());
        // A new alert is ready at once; an existing one only after the subscription has delivered
        // its alert.
        presenter.setReady(alertId == null || subscription.getOrderCopy() != null);
    }

    public void saveState(Bundle outState) {//  saves the current state of the screen
        presenter.unregisterListeners();
        subscription.setListener(presenter);
        if (alertId != null) {
            // Only an existing alert's id is saved; initialize reads it back only when the intent
            // carries no id.
            outState.putLong("ALERT_ID", alertId);
        }
    }

    /**
     * Validates the alert built by the presenter and passes it to the subscription.
     *
     * @param closePanel, - passed on to the subscription
     * @param activated,  - if not null, the requested activation state
     */
    public void applyChanges(boolean closePanel, Boolean activated) {
        applyChangesAndRun(closePanel, activated, null);
    }

    public void applyChangesAndRun(boolean closePanel, Boolean activated, Runnable onFinish) {//  validate order
        Alert order = presenter.buildOrder();
        // alertId is null for a new alert, and updateOrder is told so through its first argument.
        order.setId(alertId);
        String errmsg = getValidationError(order);
        if (StringUtils.isNotEmpty(errmsg)) {
            showError(errmsg);
        } else {
            // verify if email was set in the order and not set in the Settings
            if (StringUtils.isEmpty(AppConfig.instance.getEmail())) {
                String email = order.getEmail();
                if (StringUtils.isNotEmpty(email)) {
                    AppConfig.instance.setEmail(email);
                    Logger2.log("Settings email updated", true);
                }
            }
            subscription.updateOrder(alertId == null, order, closePanel, activated, onFinish);
        }
    }

    /**
     * Shows a warning to the user.
     *
     * @param message
     */
    public void showWarning(String message) {
        subscription.showError(message);
    }

    /**
     * Displays an error message.
     */
    public void showError(String message) {//  show error message
        subscription.setCaption(message);
    }

    public void updateAlertInfo(Alert order) {//  Updates UI if Alert change is detected
        presenter.applyOrder(order);
        // A null order shows the activate label and leaves the button visibility as it was.
        boolean isActivated = order == null ? false : order.isActive();
        updateToggleText(isActivated);
        presenter.refreshConditions();
        if (order != null)
            updateButtons(order);
    }

    public final String getValidationError(Alert alert) {//  check if the alert and its conditions are valid
        String n = alert.getEmail();
        AbstractCollection l = alert.getConditions();
        String r;
        // Checks run in order and the first failure wins: conditions present, name not empty,
        // email through getNameError, then, for a new alert only, a name not already in
        // alertNames. Null means valid.
        if (l != null && !l.isEmpty()) {
            if (StringUtils.isEmpty(alert.getName())) {
                r = ResourceStrings.get(StringIds.alert_name_empty);
            } else {
                String err = getNameError(n);
                if (err == null && alertId == null && alertNames.contains(alert.getName())) { // alertId doesn't have value only for new alert
                    err = ResourceStrings.get(StringIds.alert_name_exists);
                }
                r = err;
            }
        } else {
            r = ResourceStrings.get(StringIds.alert_conditions_empty);
        }
        return r;
    }

    public final String getNameError(String name) {
        if (StringUtils.isEmpty(name)) {
            return ResourceStrings.get(getEmptyNameRes());
        }
        return !MarketDataSubscriber.isValid(name) ? ResourceStrings.get(getInvalidNameRes()) : null;
    }

    public void toggleActive() {
        // Does nothing for a new alert.
        if (alertId != null) {
            Alert alert = subscription.getOrderCopy();
            if (alert != null) {
                // Pending edits are saved together with the flipped state while the panel stays
                // open; without edits only the status change is sent.
                if (presenter.hasCheckedItem()) {//  commit changes first
                    applyChanges(false, alert.isActive() ? Boolean.FALSE : Boolean.TRUE);
                } else {//  otherwise apply the status change right away
                    subscription.onSubmit(alertId, alert.isActive() ? false : true, false);
                }
            } else {
                subscription.setCaption("Unable to activate/deactivate alert, data missing");
            }

        }
    }

    public Long getAlertId() {
        return alertId;
    }

    public int getEmptyNameRes() {
        return StringIds.empty_field_error;
    }

    public int getInvalidNameRes() {
        return StringIds.invalid_field_error;
    }

    public void reload() {
        presenter.clearChecks();
        updateAlertInfo(subscription.getOrderCopy());
    }

    public abstract void onDataReady();

    public final void updateButtons(Alert alert) {//  update button availability
        // Editable alerts are repopulated from the subscription's alert, not from the argument,
        // and lose the toggle button.
        if (isEditable(alert)) {
            presenter.populate(subscription.getOrderCopy());
            toggleButton.setVisibility(View.GONE);
        }
        if (isAlertTriggered(alert)) {
            submitButton.setVisibility(View.GONE);
        }
    }

    public abstract void onStateChanged();

    public void updateToggleText(boolean isActivated) {//  updates text on toggle button, depending on the current Alert status
        onStateChanged();
        toggleButton.setText(ResourceStrings.get(isActivated ? StringIds.deactivate : StringIds.activate));
    }

    public abstract OrderFormPanel createPresenter();

    public final Dialog createConfirmDialog() {//  prompt for confirmation
        // Button order maps to actions: save runs applyAction, discard finishes the activity,
        // cancel reloads through onDataReady.
        return BaseUIUtil.createDialogFull(getHostActivity(), ResourceStrings.get(StringIds.save_changes_prompt), StringIds.save, StringIds.discard, StringIds.cancel, applyAction, finishAction, reloadAction);
    }

    public void submitChanges() {
        if (alertId != null) {
            subscription.getOrderDetails().scheduleDelete(alertId, true);
        }
    }

    public void pausePresenter() {//  stops monitoring
        if (presenter != null) {
            presenter.unregisterListeners();
        }
    }

    /**
     * Finish the activity.
     */
    public void finishActivity() {
        activity.finish();
    }

    public View findView(int id) {
        return activity.findViewById(id);
    }

    public Activity getHostActivity() {
        return activity.getActivity();
    }

    public final Intent getHostIntent() {
        return activity.getIntent();
    }

    /**
     * Populates the UI and initializes the presenter.
     */
    public void initialize(Bundle savedState) {
        Intent i = getHostIntent();
        alertNames = i.getStringArrayListExtra("atws.activity.alerts.AlertNames");
        if (alertNames == null) {
            alertNames = new ArrayList();
        }
        // Intent id 0 means none. The saved state is consulted only then, and a remaining 0
        // becomes null, marking a new alert.
        alertId = i.getLongExtra("atws.act.order.orderId", 0);
        if (savedState != null && alertId == 0) {
            alertId = savedState.getLong("ALERT_ID");
        }
        if (alertId == 0) {
            alertId = null;
        }
        toggleButton = (Button) findView(ViewIds.toggle_button);
        submitButton = (Button) findView(ViewIds.submit_button);
        toggleButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        presenter = createPresenter();
        if (alertId != null) {
            // An existing alert's panel is frozen; only a new alert on first launch gets the
            // settings email prefilled, so a restored screen keeps what the user had.
            presenter.freeze();
        } else if (savedState == null) { // only on first launch
            String email = AppConfig.instance.getEmail(); // if the user entered email, populate it in the new order
            if (StringUtils.isNotEmpty(email)) {
                presenter.sendOrder("", email, false);
            }
        }
        // Must be assigned before restoreState below, which reads from it.
        subscription = activity.getTheSubscription();
        ConditionGroup conditionGroup = i.getParcelableExtra("atws.activity.alerts.AlertData");
        // Incoming condition data applies only on first launch; otherwise, or when none was
        // passed, the panel is restored from the subscription. Special accounts are not
        // preselected.
        if (savedState == null && conditionGroup != null) {
            Account account = AllocationDataHolder.findAccount(i.getStringExtra("atws.act.order.account"));
            if (account != null && !Account.isPlaceholder(account)) {
                presenter.setAccount(account);
            }
            presenter.applyState(conditionGroup);
        } else {
            presenter.restoreState(subscription);
        }

        // Stays not ready until refresh sees the alert, or sees that the alert is new.
        presenter.setReady(false);

        // Starts with the deactivate label until updateAlertInfo reports the real state.
        updateToggleText(true);
    }


    public boolean hasPendingChanges() {
        return presenter.hasCheckedItem();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == android.app.Activity.RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            if (requestCode == RequestCodes.ADD_CONDITION) {
                ParcelableEntry condition = (ParcelableEntry) bundle.getParcelable("atws.activity.alerts.Condition");
                String bind = bundle.getString("atws.activity.alerts.ConditionBind");
                presenter.updateCondition(condition, bind);
            } else if (requestCode == RequestCodes.EDIT_CONDITION) {
                ParcelableEntry condition = (ParcelableEntry) bundle.getParcelable("atws.activity.alerts.Condition");
                // -1 is passed on when the index is missing. The bind is written into the
                // condition before it is stored; a null condition is stored without it.
                int valueIndex = bundle.getInt("atws.activity.alerts.ConditionIndex", -1);
                String bind = bundle.getString("atws.activity.alerts.ConditionBind");
                if (condition != null) {
                    condition.getEntry().setLogicBind(bind);
                }
                presenter.setConditionAt(valueIndex, condition);
            }
            // The screen's kept state (saved when the condition editor covered it, applied again at resume) takes the
            // condition too.
            subscription.setListener(presenter);
        }
    }

    /**
     * Handles the back button request. If there are modifications, the user is prompted to confirm before closing.
     */
    public void onBackRequested() {
        // Pending changes means the presenter has a checked item.
        if (hasPendingChanges()) {// order has changes, ask to confirm before exiting
            activity.showDialog(4);
        } else {// no changes, just quit
            finishAction.run();
        }
    }
}
