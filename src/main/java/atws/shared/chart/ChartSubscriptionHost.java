/*
 * Declares access to a settable order-type subscription, the chart's stateful activity and its
 * ChartSubscription host.
 */
package atws.shared.chart;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StatefulActivityBase;

import records.OrderTypeSupplier;

public interface ChartSubscriptionHost {
    void setSubscription(OrderTypeSupplier subscription);

    StatefulActivityBase getChartActivity();

    OrderTypeSupplier getSubscription3();

    ChartSubscription getActivityHost();
}
