/*
 * Declares what a chart activity provides: the ChartHostActivity and RecordUpdatable contracts,
 * plus order editing, activity and subscription-host access, theme choice and data notification.
 */
package atws.shared.chart;

import android.app.Activity;

import atws.shared.activity.base.ChartSubscription;

import control.Side;

import orders.OrderRecord3;
import subscription.RecordUpdatable;

public interface ChartActivityCallbacks extends ChartSubscription.ChartHostActivity, RecordUpdatable {

    void openOrderEditActivity(Double triggerPrice, OrderRecord3 parentOrder, Side side);

    Activity getActivity();

    ChartSubscriptionHost getISubscription();

    boolean darkTheme();

    void baseNotifyOnData();
}
