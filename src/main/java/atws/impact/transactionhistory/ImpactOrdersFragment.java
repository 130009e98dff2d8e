/*
 * Adapts the shared orders list for the impact screens. The presenter starts restricted to the
 * specific status filter, rows are drawn by the impact row controller and list dividers are
 * removed. The show-all switch either clears that filter or puts it back.
 */
package atws.impact.transactionhistory;

import android.view.View;
import android.widget.ListView;

import app.impact.ui.ImpactOrderRowController;
import app.jaltavio.table.OrdersListAdapter;
import app.jaltavio.table.OrdersTableModel;
import app.orders.FilterableModel;
import app.orders.FilteredOrderList;

import atws.activity.jaltavio.OrdersFragment;
import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;

import orders.OrdersStatusFilter;

public class ImpactOrdersFragment extends OrdersFragment {
    /**
     * Sets the filter on the presenter before the row controller is built, so the first rows are
     * already filtered. The cast throws ClassCastException if the presenter is not a
     * FilterableModel.
     */
    @Override
    public OrdersListAdapter createAdapter(OrdersTableModel model) {
        ((FilterableModel) model.getPresenter()).setStatusFilter(OrdersStatusFilter.buildSpecificFilter());

        return new ImpactOrderRowController(this, model);
    }

    @Override
    public boolean allowOcaWarningDialog() {
        return false;
    }

    @Override
    public View initList() {
        View list = super.initList();
        // Only a ListView has dividers to strip; any other view is returned unchanged.
        if (list instanceof ListView)
            BaseUIUtil.removeDividers((ListView) list);
        return list;
    }

    @Override
    public void onShowAllSwitch(boolean isChecked) {
        FilteredOrderList model = (FilteredOrderList) getSubscription().getTableModel().getPresenter();
        // Called with true on each toggle of the show-all setting, so the setting tells on from off.
        if (isChecked && AppConfig.INSTANCE.isShowAllOrders()) {
            // The filter is cleared only when both the argument and the stored setting are true;
            // any other combination reapplies the specific filter.
            model.clearFilter();
        } else {
            ((FilterableModel) model).setStatusFilter(OrdersStatusFilter.buildSpecificFilter());
        }
    }
}
