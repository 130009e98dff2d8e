/*
 * Orders list adapter that picks one of two order-row layouts by the AllowedFeatures mode flag and
 * takes its column layout from TableLayoutRegistry.
 */
package app.impact.ui;

import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.shared.ui.table.TableLayoutRegistry;

import app.jaltavio.table.OrdersListAdapter;
import app.jaltavio.table.OrdersTableModel;

import control.AllowedFeatures;

public class ImpactOrderRowController extends OrdersListAdapter {

    public ImpactOrderRowController(ActivityHost activityHost, OrdersTableModel model) {
        super(activityHost, model, AllowedFeatures.isHsbcMode() ? R.layout.impact_hsbc_order_row : R.layout.impact_cd_order_row, TableLayoutRegistry.getImpactOrdersLayout());
    }

    /**
     * Lets the header size to its content instead of keeping a fixed height.
     */
    @Override
    public boolean isHeaderFixedHeight() {
        return false;
    }
}
