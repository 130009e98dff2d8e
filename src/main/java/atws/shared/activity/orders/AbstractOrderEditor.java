/*
 * Wraps an order-editing subscription around an optional OrderSubscriptionLogic2 held in logic,
 * and hands most calls on to it. While no logic is set, those calls do nothing or return null or
 * false. Account-list changes and recurring-investment updates come in on listener callbacks and
 * are posted to the UI thread before they reach the logic or the host fragment.
 * registerAccountListener and unregisterAccountListener add and remove the same accountListener on
 * the connection controller, so they should be called in pairs. pendingRunnable is stored for
 * callers and cleared on pause.
 */
package atws.shared.activity.orders;

import account.Account;
import account.AccountListener;

import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.recurringinvestment.RecurringUpdateListener;

import control.ConnectionController;
import control.Record;

import app.flags.FlagSet;

import java.util.Collection;

import messages.InvalidDataException;

import records.OrderTypeSupplier;

import orders.Order;
import orders.OrderFields;
import orders.OrderListener;
import orders.OrderRulesResponse;

public abstract class AbstractOrderEditor extends OrderSubscriptionLogic {

    /**
     * Null until setLogic is called. Each method that uses it checks for null first, so calls made
     * before the logic is attached are ignored or give null or false.
     */
    public OrderSubscriptionLogic2 logic;

    public final AccountListener accountListener = new AccountListener() {
        @Override
        public void onAccountChanged() {
            // The account callback is posted through BaseTwsPlatform.runOnUiThread, so
            // onAccountsListChanged always runs on the UI thread, whatever thread delivers the
            // change.
            BaseTwsPlatform.runOnUiThread(new Runnable() {
                public void run() {
                    notifyAccountsChanged();
                }
            });
        }

        private void notifyAccountsChanged() {
            // logic is read when the posted runnable runs, not when the change arrived, so a logic
            // set or cleared in between is the one used.
            if (logic != null) {
                logic.onAccountsListChanged();
            }
        }
    };

    public RecurringUpdateListener recurringListener = new RecurringUpdateListener() {
        @Override
        public void onUpdated() {
            BaseTwsPlatform.runOnUiThread(new Runnable() {
                public void run() {
                    updateAds();
                }
            });
        }

        private void updateAds() {
            // The host is cast to BaseOrderEditFragment, so a host of any other type throws here.
            // A null host skips the update.
            BaseOrderEditFragment fragment = (BaseOrderEditFragment) host();
            if (fragment != null) {
                fragment.updateRecurringInvestmentAds(getRecord());
            }
        }
    };

    /**
     * Set and read by callers. onPause sets it to null, so a runnable stored before a pause does
     * not survive it.
     */
    public Runnable pendingRunnable;


    public AbstractOrderEditor(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    public void updateCostOrder(Order costOrder) {
        if (logic != null) {
            logic.submitCostReport(costOrder, getMessageHandler());
        }
    }

    public void requestInitialRules() {
        if (logic != null) {
            logic.requestInitialRules();
        }
    }

    public void unregisterAccountListener() {
        ConnectionController.getInstance().removeAccountListener(accountListener);
    }

    public FlagSet getCostFlags() {
        return logic != null ? logic.getCostStats() : null;
    }

    public boolean isRulesProcessed() {
        return logic != null && logic.isRulesProcessed();
    }

    public void onOrderCancelled() {
        if (logic != null) {
            logic.cancelRequests();
        }
    }

    public void setSupplier(OrderTypeSupplier value) {
        if (logic != null) {
            logic.setStatusSubscriber(value);
        }
    }

    public OrderTypeSupplier currentSupplier() {
        return logic != null ? logic.getStatusSubscriber() : null;
    }

    @Override
    public Order createOrderRequest2() throws InvalidDataException {
        // Asks the logic's preview view for the request with both flags false. The result is null
        // when either the logic or the view is missing. An InvalidDataException from the view
        // propagates to the caller.
        OrderEntryCallbacks view = logic != null ? logic.getPreviewView() : null;
        return view != null ? view.createOrderRequest(false, false) : null;
    }

    @Override
    public void refresh() {
        // Refresh only turns the logic's updates off. It does not request any data itself.
        if (logic != null) {
            logic.setUpdatesEnabled(false);
        }
    }

    @Override
    public OrderFields getOrder() {
        return logic != null ? logic.getOrder() : null;
    }

    @Override
    public void setState(ActivityHost.SubscriptionState state) {
        // The current state is checked before super.setState replaces it: leaving a message state
        // resets the submit state. The buttons are checked after the change so they match the new
        // state.
        if (getCurrentState() instanceof ActivityHost.MessageAction && logic != null) {
            logic.resetSubmitState();
        }
        super.setState(state);
        if (logic != null) {
            logic.checkButtonsOnUi();
        }
    }

    @Override
    public void clearFailedOrderState() {
        if (logic != null) {
            logic.resetSubmitState();
            // Besides resetting the submit state, the preview of the failed order is also cleared.
            logic.clearOrderPreview();
        }
    }

    public OrderRulesResponse getRulesResponse() {
        return logic != null ? logic.getOrderRulesResponse() : null;
    }

    /** The supplier of the screen's order data; a screen gives it here or as getOrderHistory(). */
    public OrderTypeSupplier createSupplier() {
        // If neither this nor getOrderHistory is overridden, the chain ends in currentSupplier and
        // gives null while no logic is set.
        return getOrderHistory();
    }

    /** By default the logic's status subscriber (currentSupplier). */
    public OrderTypeSupplier getOrderHistory() {
        return currentSupplier();
    }

    public void setAccount(Account newAccount) {
        if (logic != null) {
            logic.onAccountSelected(newAccount);
        }
    }

    public void setPreviewCollapsed(boolean collapsed) {
        if (logic != null) {
            logic.setPreviewCollapsed(collapsed);
        }
    }

    public Collection getAlgoConfigs() {
        return logic != null ? logic.getAlgoConfigsList() : null;
    }

    public void onOrderSet(Order order) {
    }

    @Override
    public void onPause() {
        // The pending runnable is dropped before the superclass pause runs.
        pendingRunnable = null;
        super.onPause();
    }

    public void setLogic(OrderSubscriptionLogic2 logic) {
        this.logic = logic;
    }

    public void refreshOrderRules() {
        if (logic != null) {
            // Requests the rules again, using the type the logic reports as its initial one.
            logic.requestRules(logic.initialRulesType());
        }
    }

    public void onResetRequested() {
        if (logic != null) {
            logic.onSubscriptionReset();
        }
    }

    /** A screen takes the supplier here or as setTimeSeries(supplier). */
    public void setOrderTypeSupplier(OrderTypeSupplier supplier) {
        // Calls pass through setOrderTypeSupplier, then setTimeSeries, then setSupplier, so
        // overriding any of these intercepts every call that comes after it. Without a logic, the
        // supplier is dropped.
        setTimeSeries(supplier);
    }

    /** By default the supplier becomes the logic's status subscriber (setSupplier). */
    public void setTimeSeries(OrderTypeSupplier supplier) {
        setSupplier(supplier);
    }

    /** The size the order opens with (0: none), as the screen that opens it gives it. */
    public double predefinedSize;

    public void predefinedSize(double size) {
        predefinedSize = size;
    }

    public void setPredefinedSize(double size) {
        // Goes through predefinedSize(double), so an override of that setter also catches calls
        // made here.
        predefinedSize(size);
    }

    public double predefinedSize() {
        return predefinedSize;
    }

    /** The order that the screen's input gives (createOrderRequest2); null when there is none or it is not valid. */
    public Order buildOrderRequest() {
        try {
            return createOrderRequest2();
        } catch (InvalidDataException e) {
            // An invalid input is logged and returned as null, so callers cannot tell an invalid
            // order from no order.
            logger().log(".buildOrderRequest: " + e.getMessage());
            return null;
        }
    }

    public Runnable getPendingRunnable() {
        return pendingRunnable;
    }

    public void setPendingRunnable(Runnable value) {
        pendingRunnable = value;
    }

    public void setUpdatesEnabled(boolean enabled) {
        // Needs both an activity and a logic. If either is missing, the call is ignored.
        if (activity() != null) {
            if (logic != null) {
                logic.setUpdatesEnabled(enabled);
            }
        }
    }

    public CellHolder getBuyingPowerCell() {
        return logic != null ? logic.getBuyingPowerInfo() : null;
    }

    public boolean isSubmitting() {
        // Reads the logic's submitTask directly, so it must not be null whenever a logic is set.
        return logic != null && logic.submitTask.isActive();
    }

    public OrderListener getCancelListener() {
        return logic != null ? logic.getCancelListener() : null;
    }

    public Long getOrderIdValue() {
        return logic != null ? logic.getOrderIdValue() : null;
    }

    public void setPrice(double val) {
        if (logic != null) {
            logic.setPrice(val);
        }
    }

    public void registerAccountListener() {
        ConnectionController.getInstance().addAccountListener(accountListener);
    }

    public void updateRecord(Record record, String tradingHours) {
        if (logic != null) {
            logic.updateRecord(record, tradingHours);
        }
    }

    public void requestOrderPreviewWithIbkrEuCostReport() {
        // Passes getOrder(), which is null when no logic is set, to the inherited cost-report
        // preview request.
        requestOrderPreviewWithCostReport(getOrder());
    }
}
