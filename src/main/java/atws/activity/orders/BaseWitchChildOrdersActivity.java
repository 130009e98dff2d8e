/*
 * Activity base that lists the child orders of the current order in a compact table.
 * initOrdersList builds the adapter once and binds it to the list and the orders table. A click on
 * a row opens the order edit screen, but only when the order has a conidExch and a status that
 * allows cancelling. Whenever contact orders update, the table height and the orders label
 * visibility are refreshed.
 */
package atws.activity.orders;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.ContactOrdersListener;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.util.BaseUIUtil;
import atws.ui.table.TableListActivity;

import text.StringUtils;

import options.CompactOrdersAdapter;

import orders.OrderRecord3;

import app.jaltavio.table.OrderRow;
import app.jaltavio.table.OrdersTableBase;

import utils.Logger2;

import app.resources2.ResourceStrings;

public abstract class BaseWitchChildOrdersActivity<T extends BaseSubscription, U extends ActivityHost> extends TableListActivity<T, U>
        implements ContactOrdersListener {

    /**
     * Stays null until initOrdersList runs, so adapter() and hasChildOrders must handle that case.
     */
    private CompactOrdersAdapter m_ordersAdapter;
    private View m_ordersLabel;

    @Override
    public ModelTableAdapter adapter() {
        return m_ordersAdapter;
    }

    public void initOrders() {
        // The label view is looked up once and cached.
        if (m_ordersLabel == null) {
            m_ordersLabel = findViewById(R.id.orders_label);
        }
    }

    public boolean hasChildOrders() {
        // Returns false before initOrdersList has run and while the adapter has no rows.
        return m_ordersAdapter != null && m_ordersAdapter.getCount() > 0;
    }

    public void initOrdersList(OrdersTableBase ot) {
        // The guard means the adapter is created, attached and bound only on the first call. Later
        // calls, even with another table, are ignored.
        if (m_ordersAdapter == null) {
            m_ordersAdapter = new CompactOrdersAdapter(this, ot, this);
            ot.attachAdapter(m_ordersAdapter);
            ListView list = getList();
            list.setAdapter(m_ordersAdapter);
            list.setOnItemClickListener(m_ordersListItemClick);
            m_ordersAdapter.notifyDataSetChanged();
            bindTable();
        }
    }

    @Override
    public void updateContactOrders() {
        updateOrdersTableHeight();
    }

    public void updateOrdersTableHeight() {
        // The list height is resized to the adapter's rows first. The label is then shown only
        // when at least one child order exists.
        BaseUIUtil.updateTableHeight(m_ordersAdapter, getList(), true);
        boolean hasChildOrders = hasChildOrders();
        BaseUIUtil.setVisibleOrGone(m_ordersLabel, hasChildOrders);
    }

    private final AdapterView.OnItemClickListener m_ordersListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Reads the row through the static accessor on the outer activity, which returns the
            // same adapter field.
            OrderRow row = (OrderRow) getOrdersAdapter(BaseWitchChildOrdersActivity.this).getItem(position);
            onLiveOrderClick(row);
        }
    };

    public void onLiveOrderClick(OrderRow row) {
        OrderRecord3 order = row.getOrderRecord();
        // An order without conidExch shows a short toast and stops. An order whose status fails
        // canCancelOrder is ignored without any message.
        if (StringUtils.isNull(order.conidExch())) {
            Logger2.warning("Click on order without conidExch: " + order);
            Toast.makeText(this, ResourceStrings.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
            return;
        }
        if (OrderEntryUtils.canCancelOrder(order.orderStatus())) {
            openOrderEditActivity(order, null);
        }
    }

    public void openOrderEditActivity(OrderRecord3 order, Double limitPrice) {
        // Builds the edit intent with Boolean.TRUE and the optional limit price, which is null
        // from row clicks. It is launched through roRwSwitchLogic, not through this activity's
        // startActivity.
        Intent intent = BaseOrderEditFragment.getStartIntent(this, order, Boolean.TRUE, limitPrice);
        roRwSwitchLogic().startActivity(intent);
    }

    public abstract void childNavigation(boolean turnedOn);

    public static CompactOrdersAdapter getOrdersAdapter(BaseWitchChildOrdersActivity activity) {
        return activity.m_ordersAdapter;
    }

    public View ordersLabel() {
        return m_ordersLabel;
    }
}
