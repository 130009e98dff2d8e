/*
 * Adapter for the orders table that mixes order rows with group headers, spacers and
 * recurring-investment rows. For each row it picks a view type, column layout and layout id by the
 * row's class, and ordinary orders fall through to the base adapter. Group and spacer rows are
 * disabled for clicks. Sorting goes through SortedOrdersModel, which sorts the regular rows with
 * an OrderComparator, appends special rows unsorted, and expands or collapses an Expandable sort
 * column as the sort changes.
 */
package app.jaltavio.table;

import android.content.Context;

import app.orders.FilterableModel;
import atws.activity.base.ActivityHost;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.Expandable;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.ui.table.PlainColumn;
import atws.shared.ui.table.PositionColumn2;
import atws.shared.ui.table.RowDescriptor;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableDataModel;
import model2.ColumnModelBase;
import resources.LayoutIds;
import app.sort.OrderComparator;
import app.sort.SortingModel;
import utils.Logger2;
import utils.OrderNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OrdersListAdapter extends ModelTableAdapter {

    public static class SortedOrdersModel extends SortingModel {

        /**
         * When set, it overrides isSortable: FALSE turns sorting off, and null defers to the base
         * model.
         */
        public Boolean reverseOverride;

        public SortedOrdersModel(Context context, BaseTableAdapter adapter) {
            super(context, adapter);
        }

        /**
         * Static bridge through which the anonymous comparator below calls compareRows on this
         * model.
         */
        public static int compareRows(SortedOrdersModel sortedOrdersModel, int sign, ColumnModelBase row1, ColumnModelBase row2) {
            return sortedOrdersModel.compareRows(sign, row1, row2);
        }

        @Override
        public boolean isSortable() {
            return reverseOverride != null ? reverseOverride : super.isSortable();
        }

        @Override
        public void onSort(TableColumn column) {
            TableColumn current = getSortColumn();
            // A click on an expanded Expandable column expands it again. When that column is
            // already the sort column, this happens only at sort sign -1, and if the column then
            // reports it cannot expand further, reverseOverride turns sorting off.
            if ((column instanceof Expandable) && ((Expandable) column).isExpanded()) {
                Expandable expandable = (Expandable) column;
                if (current == column) {
                    if (getSortSign() == -1) {
                        expandable.expand();
                        reverseOverride = !expandable.isExpandable() ? Boolean.FALSE : null;
                    }
                } else {
                    expandable.expand();
                }
            } else {
                // Any other column clears the override and collapses the previous sort column if
                // that column was expanded.
                reverseOverride = null;
                if (current instanceof Expandable) {
                    Expandable expandable2 = (Expandable) current;
                    if (expandable2.isExpanded()) {
                        expandable2.collapse();
                    }
                }
            }
            // The base sort runs last, after the expand state and the override are settled.
            super.onSort(column);
        }

        // Special rows (groups, spacers) are left unsorted and placed after the sorted rows.
        @Override
        public List<OrderRow> sort(List rows) {
                OrderComparator comparator = createComparator();
                List<ColumnModelBase> regularRows = new ArrayList<>();
                List<ColumnModelBase> specialRows = new ArrayList<>();
                Iterator iterator = rows.iterator();
                while (iterator.hasNext()) {
                    // Every row is cast to OrderRow, so the list must hold only OrderRow
                    // instances.
                    ColumnModelBase row = (OrderRow) iterator.next();
                    if (row.isSpecialRow()) {
                        specialRows.add(row);
                    } else {
                        regularRows.add(row);
                }
            }
            // The comparator receives its own copy of the regular rows before they are sorted.
            comparator.setOrders(new ArrayList<>(regularRows));
            List<ColumnModelBase> result = new ArrayList<>(sortSafely(regularRows, comparator));
            // Special rows keep their input order after all sorted rows: for the input order A,
            // group G, order B, the result is A and B in sorted order, then G.
            if (Logger2.isNotEmpty(specialRows)) {
                result.addAll(specialRows);
            }
            return (List) result;
        }

        public OrderComparator createComparator() {
            return new OrderComparator() {
                @Override
                public int compareByTime(OrderNode n1, OrderNode n2) {
                    // While a sort column is active, time comparison uses that column's order and
                    // the current sign; otherwise the comparator's own time order applies.
                    if (SortedOrdersModel.this.isSorted()) {
                        return SortedOrdersModel.compareRows(SortedOrdersModel.this, SortedOrdersModel.this.getSortSign(), (OrderRow)n1, (OrderRow)n2);
                    } else {
                        return super.compareByTime(n1, n2);
                    }
                }
            };
        }
    }

    /**
     * One single-column layout for each kind of special row, made once per adapter and returned by
     * getRenderer.
     */
    public final ColumnLayout groupRenderer = new ColumnLayout(ColumnLayout.singleColumnList(new PositionColumn2()));
    public final ColumnLayout spacerRenderer = new ColumnLayout(ColumnLayout.singleColumnList(new PlainColumn()));
    public final ColumnLayout recurringRenderer = new ColumnLayout(ColumnLayout.singleColumnList(new RowDescriptor()));

    public OrdersListAdapter(ActivityHost host, OrdersTableModel model) {
        this(host, model, LayoutIds.ordersHeader, TableLayoutRegistry.getOrdersLayout());
    }

    public OrdersListAdapter(ActivityHost host, OrdersTableModel model, int columnHeaderLayoutId, ColumnLayout columnLayout) {
        super(host, model, columnHeaderLayoutId, columnLayout);
    }

    @Override
    public boolean matches(TableColumn column, Boolean autoFit, boolean scalableLayout, boolean forceSimple) {
        // The base result is ignored: every column matches, and the sort state is updated from the
        // column's title.
        super.matches(column, autoFit, scalableLayout, forceSimple);
        updateSortState(null, column.getTitle3(), autoFit);
        return true;
    }

    // Sorting applies only when the filter allows one of the known sort types.
    @Override
    public boolean isSortApplicable() {
        List list = getSourceRows();
        SortingModel sortingModel = getSortModel();
        OrdersTableModel model = getOrdersModel();
        // With no model, no rows or no sort model, sorting is reported as applicable.
        if (model == null || list.isEmpty() || sortingModel == null) {
            return true;
        }
        Set columnListToMatch = ((FilterableModel)model.getPresenter()).getFilter().getAllowedSortTypes();
        // A null set of allowed sort types disables sorting; otherwise a single known type in the
        // set is enough.
        return columnListToMatch != null ? sortingModel.getKnownSortTypes().stream().anyMatch(columnListToMatch::contains) : false;
    }

    @Override
    public void reset() {
        // Sorting is restored with a null argument and all rows are refreshed before the base
        // reset runs.
        restoreSorting(null);
        refreshAll();
        super.reset();
    }

    @Override
    public TableDataModel createModel(ModelTableAdapter adapter) {
        return null;
    }

    @Override
    public SortingModel createSortModel(Context context) {
        return new SortedOrdersModel(context, this);
    }

    @Override
    public int getRowViewType(ColumnModelBase row) {
        return getViewType((OrderRow)row);
    }

    /**
     * Types 1 to 3 are the special rows. Ordinary rows take the base type, which Android requires
     * to be below getViewTypeCount.
     */
    public int getViewType(OrderRow row) {
        if (row instanceof GroupRow) {
            return 1;
        } else if (row instanceof SpacerRow) {
            return 2;
        } else if (row instanceof RecurringInvestmentRow) {
            return 3;
        } else {
            return super.getRowViewType(row);
        }
    }

    @Override
    public int getViewTypeCount() {
        // The three special types plus the base adapter's type for order rows.
        return 4;
    }

    @Override
    public ColumnLayout getRowLayout(ColumnModelBase row) {
        return getRenderer((OrderRow)row);
    }

    public ColumnLayout getRenderer(OrderRow row) {
        if (row instanceof GroupRow) {
            return groupRenderer;
        } else if (row instanceof SpacerRow) {
            return spacerRenderer;
        } else if (row instanceof RecurringInvestmentRow) {
            return recurringRenderer;
        } else {
            return super.getRowLayout(row);
        }
    }

    @Override
    public int getRowLayoutId(ColumnModelBase row) {
        return getLayoutId((OrderRow)row);
    }

    public int getLayoutId(OrderRow row) {
        if (row instanceof GroupRow) {
            return LayoutIds.orderGroupRow;
        } else if (row instanceof SpacerRow) {
            return LayoutIds.orderSpacerRow;
        } else if (row instanceof RecurringInvestmentRow) {
            return LayoutIds.recurringRow;
        } else {
            return super.getRowLayoutId(row);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Group and spacer rows report isSpecialRow, so they are not clickable.
        OrderRow row = (OrderRow) getVisibleRows().get(position);
        return !row.isSpecialRow();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Any exception from the cast or from orderId falls back to the base adapter's id for that
        // position.
        try {
            return ((OrderRow) getVisibleRows().get(position)).orderId();
        } catch (Exception e) {
            return super.getItemId(position);
        }
    }

    public OrdersTableModel getOrdersModel() {
        return (OrdersTableModel) getModel();
    }

    public SortedOrdersModel getSortModel() {
        // The helper is cast, so getExpandHelper must return the SortedOrdersModel built by
        // createSortModel.
        return (SortedOrdersModel) super.getExpandHelper();
    }

    /** The table's rows as shown, in adapter order; every row of this table is an OrderRow. */
    @SuppressWarnings("unchecked")
    public List<OrderRow> rows() {
        return (List<OrderRow>) getRows();
    }

    public void refreshTable() {
        refreshRows(false, false);
    }

    /** What the shown columns need from the orders subscription: the fields they read, and status flags (none of them asks one). */
    public SubscriptionFields subscriptionFields() {
        // With no layout the field list is empty; the flag list is empty in every case.
        ColumnLayout layout = getLayout();
        return new SubscriptionFields(layout != null ? layout.getFields() : new ArrayList<Integer>(), new ArrayList<Integer>());
    }

    /** The fields and the status flag bits that an orders subscription asks for its table. */
    public static class SubscriptionFields {
        private final List<Integer> m_fields;
        private final List<Integer> m_flags;

        public SubscriptionFields(List<Integer> fields, List<Integer> flags) {
            // The lists are stored as passed, without copying.
            m_fields = fields;
            m_flags = flags;
        }

        public List<Integer> fields() {
            return m_fields;
        }

        public List<Integer> flags() {
            return m_flags;
        }
    }

    @Override
    public void notifyChange() {
        // Rows are refreshed before the base notifies its listeners of the change.
        refreshTable();
        super.notifyChange();
    }
}
