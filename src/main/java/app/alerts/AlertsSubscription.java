/*
 * Keeps one alerts subscription for one account. subscribe records the caller's callback and sends
 * an alerts request through the shared connection controller, keeping the id the controller
 * returns. Replies arrive on onAlerts, onFail or onData. Alert records are stored in this storage,
 * keyed by alert id, copied into the shared AlertsCache and passed to the callback. unsubscribe
 * reuses requestAlerts with an empty account id and a one-off callback that clears the kept
 * subscription id when its reply comes.
 */
package app.alerts;

import account.Account;
import alerts.AlertsCache;
import control.ConnectionController;
import orders.AlertsCallback;
import messages.BaseRequest;
import app.tagging.FieldTags;
import text.Logger;
import utils.BasePersistentStorage;

public class AlertsSubscription extends BasePersistentStorage implements RequestCallback{
    /**
     * Account of the current subscription; it is null before subscribe and after unsubscribe or a
     * failed reply.
     */
    public Account m_account;
    /**
     * Id the controller returned for the latest alerts request; each call to requestAlerts
     * overwrites it.
     */
    public String m_subscriptionId;

    @Override
    public Long getRecordId(BaseRequest req) {
        // Each stored record is keyed by the alert id read from its fields.
        return FieldTags.ALERT_ID.getLong(req);
    }

    @Override
    public String getName() {
        return "AlertsStorage";
    }

    @Override
    public AllocationStateStorage new_inst(BaseRequest req) {
        return new AllocationStateStorage(req);
    }

    public void subscribe(Account account, AlertsCallback holder) {
        // The callback is set before the request goes out, so onAlerts, onFail or onData can find
        // it through getCallback as soon as a reply arrives.
        setCallback(holder);
        requestAlerts(account.getId(), this);
        m_account = account;
    }

    public final void requestAlerts(String accountId, RequestCallback o_holder) {
        // The id of the previous request goes to sendFyi before it is replaced below; on the first
        // call that id is null.
        controlInstance().sendFyi(m_subscriptionId);
        ExitStrategyUiLogic request = ExitStrategyUiLogic.createAlertsRequest(accountId);
        AppState appState = new AppState( o_holder );
        // After this line m_subscriptionId names the newest request, including the unsubscribe
        // request.
        m_subscriptionId = controlInstance().sendMessage( request, appState );
    }

    public void unsubscribe() {
        m_account = null;

        // A one-element array lets the inner class read an id that is known only after
        // requestAlerts returns, because inner classes can capture only effectively final locals.
        final String[] unsubscribeId = new String[1];
        // An empty account id is sent as the unsubscribe request, and both of its reply paths run
        // clearState.
        requestAlerts("", new RequestCallback() {
            @Override
            public void onFail(String errorMessage) {
                clearState();
                getLogger(AlertsSubscription.this).err("IAlertsProcessor.fail requestAlerts fail: " + errorMessage);
            }

            @Override
            public void onAlerts(AbstractStorage alerts) {
                clearState();
                if (getExtLogger(AlertsSubscription.this).extLogEnabled()) {
                    getLogSink(AlertsSubscription.this).log("IAlertsProcessor.onAlerts unsubscribeAlerts OK");
                }
            }

            public void clearState() {
                controlOrDefault().sendFyi( unsubscribeId[0] );
                // The kept subscription id is cleared only while it still equals the unsubscribe
                // request's id, so a newer subscribe made since then is left alone.
                if (unsubscribeId[0] != null && unsubscribeId[0].equals(getSubscriptionId(AlertsSubscription.this))) {
                    setSubscriptionId(AlertsSubscription.this, null);
                }
                controlOrDefault().unsetCommand( new AppState( null ) );
            }
        });
        // requestAlerts has already stored the unsubscribe request's id in m_subscriptionId, so
        // clearState later compares against that id.
        unsubscribeId[0] = m_subscriptionId;
        // With the callback dropped, later replies handled by this object reach no holder.
        setCallback(null);
    }

    @Override
    public void onFail(String errorMessage) {
        logger().err( ".fail requestAlerts fail: " + errorMessage );
        AlertsCallback holder = getCallback();
        if (holder != null) {
            holder.onFail( errorMessage );
        }
        // After a failure the account is forgotten, so getAccount returns null.
        m_account = null;
    }

    @Override
    public void onAlerts(AbstractStorage alerts) {
        if (logger().extLogEnabled()) {
            logger().log(".onAlerts requestAlerts OK: " + alerts);
            logger().log(".onAlerts " + alerts.getRecords().size() + " alert records.");
        }
        storeAlerts(alerts);
        // The alert editor loads an alert of the list from the alerts the app received (alerts.AlertStore).
        for (BaseRequest record : alerts.getRecords()) {
            AlertsCache.instance().put(AlertFields.read(record));
        }
        AlertsCallback holder = getCallback();
        if (holder != null) {
            holder.onAlerts(alerts.getRecords());
        }
    }

    /** A reply without alert records: the account has no alerts. */
    @Override
    public void onData(Object newData) {
        AlertsCallback holder = getCallback();
        if (holder != null) {
            // The callback gets a new, empty storage rather than the reply object.
            holder.onAlerts(new AbstractStorage());
        }
    }

    public Account getAccount() {
        return m_account;
    }

    /** The kept alert of that id, or null. */
    public AllocationStateStorage getAlert(Long alertId) {
        // The cast relies on records having been created by new_inst.
        return (AllocationStateStorage) getRecord(alertId);
    }

    public static ConnectionController controlOrDefault() {
        return controlInstance();
    }

    public static Logger getLogger(AlertsSubscription my) {
        return my.logger();
    }

    public static Logger getExtLogger(AlertsSubscription my) {
        return my.logger();
    }

    public static Logger getLogSink(AlertsSubscription my) {
        return my.logger();
    }

    public static ConnectionController controlInstance() {
        return ConnectionController.getInstance();
    }

    public static String getSubscriptionId(AlertsSubscription my) {
        return my.m_subscriptionId;
    }

    public static void setSubscriptionId(AlertsSubscription my, String updated) {
        my.m_subscriptionId = updated;
    }
}
