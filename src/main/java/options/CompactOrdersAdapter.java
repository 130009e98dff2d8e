/*
 * Feeds compact order rows from an orders table into a list. Whenever the data or rows change, it
 * posts a refresh to the UI thread if the row count differs from the last one handled. The refresh
 * recomputes OCO group rows, tells the contact-orders listener to update, then records the count.
 */
package options;

import android.app.Activity;

import atws.activity.orders.CompactOrderRowColumn;
import atws.activity.orders.OrderRowUtils;
import atws.shared.activity.orders.ContactOrdersListener;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableDataModel;

import resources.LayoutIds;

import app.jaltavio.table.OrdersTableBase;

import java.util.List;

/**
 * Adapter for compact order rows that notifies the contact orders listener when the row count changes.
 */

public class CompactOrdersAdapter extends ModelTableAdapter {

  /**
   * Starts at -1 so the first change always triggers a refresh, since a row count is never
   * negative. It is updated only when the posted refresh runs, so several changes before then can
   * each post one.
   */
  public int lastCount = -1;
  public final ContactOrdersListener orderUpdater;

  public CompactOrdersAdapter(Activity activity, OrdersTableBase ordersTableBase, ContactOrdersListener orderUpdater) {
    this(activity, ordersTableBase, orderUpdater,  new CompactOrderRowColumn(CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams.getDefault()), LayoutIds.compact_order_row);
  }
  
  public CompactOrdersAdapter(Activity activity, OrdersTableBase ordersTableBase, ContactOrdersListener orderUpdater, TableColumn tableColumn, int layoutRes) {
    super(activity, ordersTableBase, layoutRes, tableColumn);
    this.orderUpdater = orderUpdater;
  }

  @Override
  public boolean isCompact() {
    return true;
  }

  @Override
  public TableDataModel createModel(ModelTableAdapter loader) {
    return null;
  }

  public final void refreshContactOrders(int count) {
    List _oroders = getRows();
    if (_oroders != null) OrderRowUtils.updateOcoGroupRows(_oroders);
    orderUpdater.updateContactOrders();

    this.lastCount = count;
  }
  
  public final void scheduleRefresh() {
    final int count = getCount();
    if (count != lastCount) {
      final CompactOrdersAdapter adapter = this;
      activity().runOnUiThread(
              () -> adapter.refreshContactOrders(count)
      );
    }
  }

  @Override
  public void notifyChange() {
    super.notifyChange();
    scheduleRefresh();
  }

  @Override
  public void onRowsUpdated() {
    super.onRowsUpdated();
    scheduleRefresh();
  }
}
