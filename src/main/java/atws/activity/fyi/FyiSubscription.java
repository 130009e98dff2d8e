/*
 * The subscription that feeds the FYI list table model. Subscribing marks the model as loading,
 * resets it and requests the list from the FYI data service. The model subscribes only if the
 * reply arrives while this subscription is still active and no other logout has happened. Binding
 * a table fragment binds its table and switches the empty text to no notifications; unbinding
 * releases the table.
 */
package atws.activity.fyi;

import atws.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.app.BaseClient;
import atws.shared.fyi.FyiListTableModel;
import atws.shared.fyi.FyiSubscriptionBase;
import atws.ui.table.TableListFragment;

import fyi.ActiveConfigListener;

import fyi.FyiDataService;

import java.util.List;

import monitor.SubscriptionMonitor;

public abstract class FyiSubscription extends FyiSubscriptionBase {

    /**
     * One model per subscription, returned by getTableModel.
     */
    public final FyiListTableModel tableModel = new FyiListTableModel();

    public FyiSubscription(BaseSubscription.SubscriptionKey subscrKey) {
        super(subscrKey);
        SubscriptionMonitor.check(this);
    }

    @Override
    public FyiListTableModel getTableModel() {
        return tableModel;
    }

    @Override
    public boolean allowSubscribe() {
        // Subscription waits until the shared client is ready.
        return super.allowSubscribe() && BaseClient.getInstance().isReady();
    }

    @Override
    public void onUnbindFragment(ActivityHost fragmentHost) {
        if (fragmentHost instanceof TableListFragment) {
            ((TableListFragment)fragmentHost).unbindTable();
        }
    }


    @Override
    public void onSubscribe() {
        SubscriptionMonitor.check(this);
        tableModel.setEmptyStatus(FyiListTableModel.EmptyStatus.LOADING);
        tableModel.reset();
        FyiDataService dataService = BaseClient.getInstance().getFyiHandler();
        // Without a data service nothing is requested and the model is not subscribed.
        if (dataService != null) {
            dataService.requestFyiList(new ActiveConfigListener() {
                @Override
                public void onError(String errorMessage) {
                    // Errors are only logged, and the model is left unsubscribed.
                    logger().err(errorMessage);
                }

                @Override
                public void onSuccess(int statusCode, List fyiList) {
                    // The reply can arrive after an unsubscribe or a logout elsewhere, so the
                    // model subscribes only while this subscription is still active.
                    if (isSubscribed() && !AutoLogoutMgr.isOtherLogout()) {
                        tableModel.subscribe();
                        logger().log("FyiSubscription subscribed", true);
                    } else {
                        logger().log("FyiSubscription subscribe cancelled", true);
                    }
                }

                @Override
                public void onResponseCode(int respCode) {
                }
            });
        }
    }

    @Override
    public void onBindFragment(ActivityHost fragmentHost) {
        if (fragmentHost instanceof TableListFragment) {
            ((TableListFragment)fragmentHost).bindTable();
        }
        // Set on every bind, whatever the state of the list request.
        tableModel.setEmptyStatus(FyiListTableModel.EmptyStatus.NO_NOTIFICATIONS);
    }

    @Override
    public void onUnsubscribe() {
        // Only the model is unsubscribed; a list request still in progress is caught by the
        // isSubscribed check in onSuccess.
        tableModel.unsubscribe();
        logger().log("FyiSubscription unsubscribed", true);
    }
}
