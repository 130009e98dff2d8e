/*
 * Drives an order screen for one contract, built from a Bundle that gives the conid-exchange,
 * order side and order id. On resume it requests order rules, registers the submitter, subscribes
 * to the contract's market-data record and listens for recurring-investment updates. onPause
 * undoes each of these steps. Record updates, rules and recurring updates come in on callbacks and
 * are posted to the UI thread before reaching the subscriber host. While a cancel is in flight the
 * activityHandler state is set; onOrderCancelled releases it, and order updates or rejections
 * switch to a message state.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import atws.activity.base.FragmentHost;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.orders.OrderStatus;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.recurringinvestment.RecurringUpdateListener;

import app.contracts.ConidExchange;
import app.contracts.ContractDetailsOpener;

import control.ConnectionController;
import control.ListenableSource;
import control.MktDataChangesSet;
import control.Record;

import java.util.Map;

import app.marketdata.IntFlags;

import records.RecordUpdatable;

import orders.OrderFields;
import orders.OrderListener;
import orders.OrderRulesCallback;
import orders.OrderRulesResponse;
import orders.OrderSubscriptionMessage;

import text.StringUtils;

public abstract class BaseOrderActivity extends StatefulActivityBase
        implements OrderEntryView, OrderListener {

    /**
     * Shared message state that setMessageState fills with text.
     */
    public final ActivityHost.MessageAction messageState = new ActivityHost.MessageAction();
    /**
     * Busy state set by onDecisionMakerSelected and onCancelStarted, and released by
     * onOrderCancelled.
     */
    public final ActivityHost.ActivityHandler activityHandler = new ActivityHost.ActivityHandler(true);

    public final OrderSubmitter submitter;
    public final ListenableSource recordListener = new ListenableSource() {
        @Override
        public void onRecordUpdated(final Record record, MktDataChangesSet changed) {
            runOnUiThread(new Runnable() {
                public void run() {
                    notifyRecord(record);
                }
            });
        }

        private void notifyRecord(Record record) {
            FragmentHost host = getSubscriber();
            // Only a host that implements RecordUpdatable and still has an activity receives the
            // record.
            if (host instanceof RecordUpdatable && host.getActivityIfSafe() != null) {
                ((RecordUpdatable) host).updateFromRecord(record);
            }
        }

        @Override
        public IntFlags getRecordSource() {
            return getSourceFlags();
        }
    };
    public final Record record;
    public final ConidExchange conidExchange;
    public final char orderSide;
    public final long orderId;
    public final RecurringUpdateListener recurringListener = new RecurringUpdateListener() {
        @Override
        public void onUpdated() {
            refreshRecurringInvestment();
        }
    };
    public OrderRulesResponse orderRules;
    public String requestId;
    public final OrderRulesCallback rulesCallback = new OrderRulesCallback() {
        @Override
        public void onFailed(final String error) {
            logger().err(".IOrderRulesProcessor failed:" + error);
        }

        @Override
        public void onRulesReceived(final OrderRulesResponse rules) {
            // The rules are stored on the callback's thread before the UI post, so
            // getRulesResponse can return them before onOrderRulesReceived has run.
            orderRules = rules;
            runOnUiThread(new Runnable() {
                public void run() {
                    onOrderRulesReceived(rules);
                }
            });
        }
    };


    public BaseOrderActivity(BaseSubscription.SubscriptionKey tabKey, Bundle savedInstanceState) {
        super(tabKey);

        // A bundle without the conid-exchange key fails construction with
        // IllegalArgumentException.
        String conidExchangeEncoded = savedInstanceState.getString("atws.activity.conidExchange", null);
        if (conidExchangeEncoded == null) {
            throw new IllegalArgumentException("CONID_EXCHANGE is mandatory but was not found");
        }
        this.conidExchange = new ConidExchange(conidExchangeEncoded);
        // The record's name argument is "0" when ContractDetailsOpener is supported, otherwise
        // null.
        record = ConnectionController.getInstance().createRecordWithName(new ConidExchange(conidExchangeEncoded),
                ContractDetailsOpener.isSupported() ? "0" : null);
        orderSide = savedInstanceState.getChar("atws.act.contractdetails.orderSide");
        // Defaults to Long.MAX_VALUE when the bundle has no order id. The submitter is built with
        // this value.
        orderId = savedInstanceState.getLong("atws.act.order.orderId", Long.MAX_VALUE);
        submitter = new OrderSubmitter(this, orderId);
    }

    public abstract void onOrderRulesReceived(OrderRulesResponse rules);

    private void updateRecurringInvestmentView() {
        // The subscriber is cast to RecurringInvestmentListener, so a non-null host must implement
        // it.
        RecurringInvestmentListener host = (RecurringInvestmentListener) getSubscriber();
        Record rec = getRecord();
        if (host != null) {
            host.updateRecurringInvestment(rec);
        }
    }

    private void refreshRecurringInvestment() {
        runOnUiThread(new Runnable() {
            public void run() {
                updateRecurringInvestmentView();
            }
        });
    }

    @Override
    public void onDecisionMakerSelected() {
        setState(activityHandler);
    }


    /**
     * True only when the connection is authorized, the order is active and its status allows
     * cancellation. The status is passed through StringUtils.notNull before that check.
     */
    public boolean isCancellable() {
        return ConnectionController.getInstance().isAuthorizedFlag()
                && getOrderFields().isActive()
                && OrderStatus.cancellationAllowed(StringUtils.notNull(getOrderFields().getStatus()));
    }

    public ConidExchange getConidExchange() {
        return conidExchange;
    }

    public abstract OrderFields getOrderFields();

    public OrderSubmitter getSubmitter() {
        return submitter;
    }

    /** A cancel of the order went out: busy until onOrderCancelled releases the state. */
    public void onCancelStarted() {
        setState(activityHandler);
    }

    @Override
    public void onOrderCancelled() {
        releaseState(activityHandler);
    }

    public Record getRecord() {
        return record;
    }

    @Override
    public void onOrderUpdate(OrderSubscriptionMessage msg) {
        String secondaryKey = msg.getSecondaryKey();
        String info = ".onOrderCancelled OK: " + secondaryKey + ", failureList=" + msg.getPrimaryKey();
        if (logger().extLogEnabled()) {
            logger().debug(info);
        }
        // A non-empty secondary key is shown as a message. Otherwise the state is cleared to null.
        if (StringUtils.isNotEmpty(secondaryKey)) {
            setMessageState(secondaryKey);
        } else {
            setState(null);
        }
    }

    @Override
    public void showWarnings(Map warnings, Long orderId, Long requestUniqueId, String warningMessage, String messageSafeCollapsed) {
    }

    @Override
    public void onRejected(final String errorMsg) {
        logger().err(".fail Order cancel failed: " + errorMsg);
        setMessageState(errorMsg);
    }

    public OrderRulesResponse getRulesResponse() {
        return orderRules;
    }

    public abstract IntFlags getSourceFlags();

    @Override
    public void setMessageState(String msg) {
        messageState.showMessage(msg);
    }


    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onPreResult(FragmentHost stateForNextActivity) {
        // The submitter's listener is cleared before the result is passed on.
        submitter.clearListener();
        super.onPreResult(stateForNextActivity);
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // requestId is kept so onPause can send sendFyi with it.
        requestId = ConnectionController.getInstance().sendOrderJson(conidExchange.getConid(), orderSide, null, rulesCallback);
        submitter.register(true);

        Record record = getRecord();
        // Sends a record update only when addListener reports true. onPause removes the listener
        // under the same rule.
        if (record.addListener(recordListener, true)) {
            ConnectionController.getInstance().sendRecordUpdate(record);
        }
        RecurringInvestmentManager.getInstance().addListener(recurringListener);
    }

    @Override
    public void onResult(FragmentHost stateFromPrevActivity) {
        super.onResult(stateFromPrevActivity);
        Record record = getRecord();
        // Replays the current record through the listener, so the host is refreshed after
        // returning from another screen.
        recordListener.onRecordUpdated(record, null);
    }


    @Override
    public void onPause() {
        Record record = getRecord();
        if (record.removeListener(recordListener, true)) {
            ConnectionController.getInstance().sendRecordUpdate(record);
        }
        submitter.unregister();
        ConnectionController.getInstance().sendFyi(requestId);
        RecurringInvestmentManager.getInstance().removeListener(recurringListener);
    }
}
