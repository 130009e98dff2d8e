/*
 * Subscription behind the contract-details orders section: it owns an OrdersTableModel for the
 * record's contract, filtered with a specific order-status filter, and registers itself with
 * SubscriptionKeys once that model is ready. onShow and onHide start and stop the model's data
 * flow. They also add and remove the listener that refreshes the table when
 * RecurringInvestmentManager reports an update. Fragment attach and detach callbacks bind and
 * unbind the orders fragment's table. This happens only when that fragment already has an adapter.
 */
package atws.impact.contractdetails3.sections;

import app.bridge.SubscriptionKeys;

import androidx.fragment.app.Fragment;

import app.jaltavio.table.OrdersTableModel;
import app.marketdata.MarketDataField;
import app.contracts.ConidExchange;
import app.orders.FilterableModel;
import app.resources2.ResourceStrings;

import atws.activity.base.ActivityHost;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails.ContractDetailsRowsTable;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ActivitySubscription;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.recurringinvestment.RecurringUpdateListener;

import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orders.OrdersStatusFilter;

public class ContractDetailsOrdersSubscription extends ActivitySubscription {

    public final OrdersTableModel ordersTableModel;
    /**
     * Registered with RecurringInvestmentManager only between onShow and onHide, so table
     * refreshes happen only while the section is shown.
     */
    public final RecurringUpdateListener accountChangeListener = new RecurringUpdateListener() {
        @Override
        public void onUpdated() {
            // The refresh is posted through the table model instead of run directly, so the
            // presenter update happens on whatever thread or queue postRunnable2 targets rather
            // than the caller's.
            tableModelOf(ContractDetailsOrdersSubscription.this).postRunnable2(
                    this::refreshTable
            );
        }

        // Pushes the model's current items back into the filterable presenter so the filter is
        // re-applied to them, then fires a reload so the table redraws.
        public final void refreshTable() {
            ((FilterableModel) tableModelOf(ContractDetailsOrdersSubscription.this).getPresenter()).setItems(
                    tableModelOf(ContractDetailsOrdersSubscription.this).getItems()
            );

            tableModelOf(ContractDetailsOrdersSubscription.this).fireReloaded();
        }
    };

    public ContractDetailsOrdersSubscription(BaseSubscription.SubscriptionKey subscriptionKey,
                                             Record rec,
                                             ContractDetailsData data) {
        super(subscriptionKey);

        // Copied into a new ArrayList because the shared constant comes from Arrays.asList, which
        // is fixed-size, so the model gets its own list.
        ArrayList<Integer> activeOrderStatuses = new ArrayList<>(ACTIVE_ORDER_STATUSES);
        // Runs before register below, so the subscription is registered only after its table model
        // and filter exist.
        ordersTableModel = createTableModel(rec, activeOrderStatuses, data);
        FilterableModel ordersPresenter = (FilterableModel) ordersTableModel.getPresenter();
        // The presenter is cast to FilterableModel here and in refreshTable; the model returned by
        // createModel is a ContractDetailsRowsTable, passed back as FilterableModel.
        ordersPresenter.setFilter(OrdersStatusFilter.buildSpecificFilter());
        SubscriptionKeys.register(this);
    }

    public static OrdersTableModel tableModelOf(ContractDetailsOrdersSubscription subscription) {
        return subscription.ordersTableModel;
    }

    /**
     * MarketDataField constants passed as the table model's field list; built once at class load,
     * before any constructor runs.
     */
    public static final List ACTIVE_ORDER_STATUSES = Arrays.asList(new Integer[]{
            MarketDataField.LAST_PRICE,
            MarketDataField.BID_PRICE,
            MarketDataField.ASK_PRICE,
            MarketDataField.CHANGE,
            MarketDataField.CHANGE_PERCENT,
            MarketDataField.MARKET_VALUE,
            MarketDataField.POSITION,
            MarketDataField.CLOSE_PRICE
    });

    public OrdersTableModel createTableModel(Record rec, List activeOrderStatuses, ContractDetailsData data) {
        // The anonymous subclass captures data, and createModel uses it when building the rows
        // table; it is keyed by the record's conid-exchange.
        return new OrdersTableModel(rec.getConidEx(), activeOrderStatuses) {
            @Override
            public String getModelName() {
                return "ContractDetailsOrderSubscription.ContractJaltaVioTableModel";
            }

            @Override
            public String getMessage() {
                return ResourceStrings.getString(R.string.NO_ORDERS);
            }

            @Override
            public long getRefreshId() {
                // ORs a fixed bit mask into the parent's refresh id; createModel passes the same
                // combined value to ContractDetailsRowsTable.
                return super.getRefreshId() | 0x1800000L;
            }

            @Override
            public String getFilterKey() {
                return "cd";
            }


            @Override
            public FilterableModel createModel(ConidExchange rec1, List data1, int type) {
                return new ContractDetailsRowsTable(this, this, rec1, getRefreshId(), data1, type, getCacheKey(), getFilterKey(), data);
            }
        };
    }

    public OrdersTableModel getOrdersTableModel() {
        return ordersTableModel;
    }

    @Override // ActivitySubscription
    public void onResult(final ActivityHost host) {
        // Stops any in-flight refresh before the base class handles the result.
        ordersTableModel.cancelRefresh();
        super.onResult(host);
    }

    @Override
    public String loggerName() {
        return "ContractDetailsOrderSubscription";
    }

    @Override
    public void onFragmentDetached(ActivityHost host) {
        final Fragment tabFragment = host.getFragment();
        // Only orders fragments are touched; for any other fragment type only the base detach
        // runs.
        if (tabFragment instanceof BaseContractDetailsOrdersFragment) {
            final BaseContractDetailsOrdersFragment ordersFragment = (BaseContractDetailsOrdersFragment) tabFragment;
            if (ordersFragment.adapter() != null) {
                // Unbinds before super.onFragmentDetached so the table is released while the host
                // still references the fragment.
                ordersFragment.unbindTable();
            }
        }
        super.onFragmentDetached(host);
    }

    @Override
    public void onShow() {

        // Guarded so a model that is already refreshing is not subscribed twice; onHide uses the
        // mirrored check before unsubscribing.
        if (!ordersTableModel.isRefreshing()) {
            ordersTableModel.subscribe();
        }

        RecurringInvestmentManager.getInstance().addListener(accountChangeListener);
    }

    @Override
    public void onFragmentAttached(ActivityHost host) {

        // Base attach runs first, then the table is bound, the reverse of the detach order.
        super.onFragmentAttached(host);

        final Fragment tabFragment = host.getFragment();

        if (tabFragment instanceof BaseContractDetailsOrdersFragment) {
            final BaseContractDetailsOrdersFragment ordersFragment = (BaseContractDetailsOrdersFragment) tabFragment;
            if (ordersFragment.adapter() != null) {
                ordersFragment.bindTable();
            }
        }
    }

    @Override
    public void onHide() {
        // Only a refreshing model is unsubscribed; the listener is removed either way.
        if (ordersTableModel.isRefreshing()) {
            ordersTableModel.unsubscribe();
        }
        RecurringInvestmentManager.getInstance().removeListener(accountChangeListener);
    }
}
