/*
 * Binds a chart to one contract-details section: the constructor registers this subscription with
 * the section's subscription host at the section's carousel index, builds a RecordFlagBinder for
 * the section's market-data flags on the contract record, and hands that record to the chart
 * state. The state is a ChartSubscription made per key by createStateForKey, and
 * getChartSubscription simply casts getState to it. Market data follows the lifecycle: onResume
 * subscribes the binder and onPause unsubscribes it. onResult first passes the orders section's
 * table model to the chart, then calls super and attaches the fragment to the binder, while
 * onPreResult detaches it.
 */
package app.chart;

import app.contractdetails.orders.ContractDetails4OrderSubscription;
import app.jaltavio.table.OrdersTableModel;

import atws.activity.base.ActivityHost;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails.SubscriptionHost;
import atws.activity.contractdetails4.ContractDetails4Fragment;
import atws.activity.contractdetails4.RecordFlagBinder;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.activity.base.SubscriptionDelegate;
import atws.shared.chart.ChartView;

import control.Record;

public class ContractDetailsChartSubscription extends StatefulActivityBase {

    public final RecordFlagBinder mktData;

    public ContractDetailsChartSubscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic sectionLogic,
            ContractDetails4SectionDescriptor contractDetails4SectionDescriptor, ContractDetailsData data) {
        super(key);
        SubscriptionHost subscriptionManager = sectionLogic.getSubscriptionManager();
        // Without a host the subscription is only logged as unregistered; construction still
        // continues.
        if (subscriptionManager != null) {
            subscriptionManager.registerSubscription(this, sectionLogic.getCarouselIdx());
        } else {
            logger().err(".constructor can't register subscription. CD subscription manager was not found");
        }

        Record record = data.getRecord();
        mktData = new RecordFlagBinder(record, contractDetails4SectionDescriptor.sectionMktDataFlags(data));
        getChartSubscription().setRecord(record.getConidEx(), record);
    }

    @Override
    public String loggerName() {
        return "ContractDetails4ChartSectionSubscription";
    }


    public ChartSubscription getChartSubscription() {
        return (ChartSubscription) getState();
    }

    @Override
    public SubscriptionDelegate createState() {
        // No keyless state is made here; the chart state comes from createStateForKey.
        return null;
    }

    @Override
    public SubscriptionDelegate createStateForKey(BaseSubscription.SubscriptionKey subscriptionKey) {
        return new ChartSubscription(this, false, ChartView.Mode.contractDetails4, true);
    }

    @Override
    public void onPreResult(ActivityHost activityHost) {
        super.onPreResult(activityHost);
        if (activityHost instanceof ContractDetails4Fragment) {
            mktData.detachFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mktData.subscribe();
    }

    @Override
    public void onResult(ActivityHost activityHost) {
        // Assumes the host is a ContractDetails4Fragment; any other host makes this cast throw
        // ClassCastException before the later instanceof check is reached.
        ContractDetails4Fragment cdFrag = (ContractDetails4Fragment) activityHost;
        SubscriptionHost cdfManager = cdFrag.subscriptionManager();
        if (cdfManager != null) {
            // The orders model is passed on only when the ORDERS section's subscription exists and
            // is a ContractDetails4OrderSubscription, and only if the chart state is present.
            BaseSubscription orderSubscription = cdfManager.locateSubscription(ContractDetails4SectionDescriptor.ORDERS);
            if (orderSubscription instanceof ContractDetails4OrderSubscription) {
                OrdersTableModel ordersModel = ((ContractDetails4OrderSubscription) orderSubscription).getOrdersTableModel();
                ChartSubscription chartState = (ChartSubscription) getState();
                if (chartState != null) {
                    chartState.setOrdersModel(ordersModel);
                }
            }
        }

        super.onResult(activityHost);
        if (activityHost instanceof ContractDetails4Fragment) {
            mktData.attachFragment(cdFrag);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mktData.unsubscribe();
    }
}
