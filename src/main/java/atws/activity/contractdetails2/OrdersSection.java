/*
 * Lists the contract's live orders in a ListView on the contract details screen, with a header
 * counter showing cancellable and total orders. The rows come from the orders table model owned by
 * the host's subscription. setupViews makes a CompactOrdersAdapter the model's listener and binds
 * it to the list, and syncAdapter restores that listener if another one has replaced it.
 * refreshTask is registered in the constructor and removed in unsubscribe. On every table refresh
 * it shows or hides the section, updates the counter and passes the rows to the activity's order
 * bottom sheet. The adapter and list are only created when the host activity is a
 * ContractDetailsActivity2.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.AppSettings;
import atws.shared.ui.table.TableController;
import atws.shared.ui.table.TableDataModel;
import atws.shared.util.BaseUIUtil;

import app.jaltavio.table.OrderRow;
import app.jaltavio.table.OrdersTableModel;
import app.orders.BaseOrderRow;
import app.contracts.SymbolInfo;
import model2.ColumnModelBase;

import java.util.List;

import options.CompactOrdersAdapter;

import orders.OrderRecord3;

/**
 * CDv2 live orders section.
 */
public class OrdersSection extends BaseCdSectionWrapper {
    // A dedicated list view for OrdersSection
    public ListView ordersList;

    /**
     * An adapter despite its name. It stays null until setupViews runs with a
     * ContractDetailsActivity2 host.
     */
    public CompactOrdersAdapter ordersTableModel;

    // Shows the count of cancellable orders and the total orders count.
    public TextView counterView;

    /**
     * Update orders section when orders were updated.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The section is hidden when the table has no items, and the counter is only updated
            // while it is visible.
            boolean hasOrders = hasOrders();
            setSectionVisible(hasOrders);
            if (hasOrders) {
                updateCounter();
            }
            Activity activity = getHost().activity();
            // Only ContractDetailsActivity2 has an order bottom sheet to keep in sync with the
            // rows.
            if (activity instanceof ContractDetailsActivity2) {
                // Update order details bottom sheet.
                ContractDetailsActivity2 cdActivity = (ContractDetailsActivity2) activity;
                cdActivity.updateOrderBottomSheetIfNeeded(adapterOf(OrdersSection.this).getRows());
            }
        }
    };


    public OrdersSection(ViewGroup container, ContractDetailsHost csi, SymbolInfo symbolInfo) {
        super(AppSettings.ORDERS.getKey(), container, csi, symbolInfo, R.layout.contract_details_2_orders_section, AppSettings.ORDERS.getTitle());

        // Registered here and removed in unsubscribe, so the table stops calling back once the
        // section is gone.
        getOrdersTable().addRefreshListener(refreshTask);
    }

    public static CompactOrdersAdapter adapterOf(OrdersSection tx) {
        return tx.ordersTableModel;
    }

    @Override
    public void syncAdapter() {
        if (getHost().activity() instanceof ContractDetailsActivity2) {
            // Re-attach the adapter if the table model has another one.
            TableDataModel model = getOrdersTable();
            TableController controller = model.getListener();
            // This is a reference comparison, so the listener is only reset when a different
            // object has taken its place.
            if (controller != ordersTableModel) {
                model.setListener(ordersTableModel);
            }
        }
    }

    @Override
    public void onDataReady(Object element) {
    }

    public boolean hasOrders() {
        return getOrdersTable().getItems().size() > 0;
    }

    public final OrdersTableModel getOrdersTable() {
        return getHost().getSubscription().getJaltaVioModel();
    }

    public void updateCounter() {
        // The list height is fitted to its rows before the counter is written.
        BaseUIUtil.fitListViewHeight(ordersTableModel, ordersList, true);
        // counterView is set in createView, so it may be null if this runs before then.
        if (counterView != null) {
            List<ColumnModelBase> list = getOrdersTable().getItems();

            int total = list.size();
            int canceled = 0;
            for (ColumnModelBase m : list) {
                // Only order rows whose status allows cancellation count toward the first number;
                // any other item counts only toward the total. For example, 5 items with 2
                // cancellable show "2 / 5".
                if (m instanceof BaseOrderRow && OrderStatus.cancellationAllowed(((BaseOrderRow) m).getOrderRecord().getStatus())) {
                    canceled++;
                }
            }
            String count = canceled + " / " + total;
            counterView.setText(count);
        }
    }

    @Override
    public void unsubscribe() {
        // The listener is removed before super.unsubscribe runs.
        getOrdersTable().removeRefreshListener(refreshTask);
        super.unsubscribe();
    }

    @Override
    public View createView(String title) {
        View v = super.createView(title);
        ViewGroup titleExtraContainer = (ViewGroup) v.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater li = LayoutInflater.from(v.getContext());

        li.inflate(R.layout.contract_details_orders_section_header, titleExtraContainer);
        counterView = titleExtraContainer.findViewById(R.id.counter);
        return v;
    }

    /**
     * Bind adapter with orders list.
     */
    @Override
    public void setupViews() {
        super.setupViews();
        Activity ca = getHost().activity();
        if (ca instanceof ContractDetailsActivity2) {
            OrdersTableModel model = getOrdersTable();
            ordersTableModel = new CompactOrdersAdapter(ca, model, (ContractDetailsActivity2) ca);
            // Making the adapter the model's listener lets table updates reach the list.
            model.setListener(ordersTableModel);

            ordersList = getContentView().findViewById(R.id.orders_list);
            ordersList.setAdapter(ordersTableModel);
            ordersList.setOnItemClickListener(new OrderItemClickListener());

            // The list is notified right away so it draws the rows already in the model.
            ordersTableModel.notifyDataSetChanged();
            ContractDetailsActivity2 act = (ContractDetailsActivity2) ca;
            act.bindTable(ordersList, ordersTableModel);
            // Sizes the list and sets the counter once for the initial rows.
            updateCounter();
        }
    }

    /**
     * Listener for clicks on orders rows.
     */
    public class OrderItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Get the row clicked on
            CompactOrdersAdapter ordersAdapter = adapterOf(OrdersSection.this);
            // Assumes every item in the adapter is an OrderRow.
            OrderRow orderRow = (OrderRow) ordersAdapter.getItem(position);

            OrderRecord3 record = orderRow.getOrderRecord();
            if (record != null) {
                String status = record.getStatus();
                // Uses OrderEntryUtils.canCancelOrder, a different helper from the
                // OrderStatus.cancellationAllowed check the counter uses. Rows it rejects do
                // nothing on tap.
                if (OrderEntryUtils.canCancelOrder(status)) {
                    Activity activity = getHost().activity();
                    if (activity instanceof ContractDetailsActivity2) {
                        // Launch bottom sheet with detailed row info
                        ContractDetailsActivity2 cdActivity = (ContractDetailsActivity2) activity;
                        cdActivity.showOrderBottomSheet(orderRow);
                    }
                }
            }
        }
    }
}
