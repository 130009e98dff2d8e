/*
 * Shows a TableDataModel of push rows as list views, using the push_message_row layout and
 * PushMessageTableFactory holders. PushRowModel, a RowExpander, decides which row is open and
 * calls notifyChange after each change. Tapping a row's body calls showRow, which asks the
 * expander to toggle that position among the visible rows. PushSubscriptionKeyHandler gives a
 * fixed subscription key, and its callbacks do nothing.
 */
package app.push2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.base.StateHost;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.ui.table.RowExpander;
import atws.shared.ui.table.TableDataModel;

import model2.ColumnModelBase;

import resources.LayoutIds;
import resources.ViewIds;

import java.util.List;

public class PushTableAdapter extends ModelTableAdapter {

    public class PushRowModel extends RowExpander {
        public PushRowModel() {
        }

        @Override
        public ColumnCell createCell(View view, int i) {
            return new PushMessageTableFactory.PushRowHolder(view);
        }

        @Override
        public ColumnCell createCellForRow(View view, ColumnModelBase columnModelBase) {
            return createTypedRowHolder(view, (PushTableRow) columnModelBase);
        }

        /**
         * When the base expand returns false, collapseCurrent closes the row that is open in the
         * list; the result is passed back unchanged to showRow.
         */
        @Override
        public boolean expand(int i, List list) {
            boolean expand = super.expand(i, list);
            if (!expand) {
                collapseCurrent(list);
            }
            return expand;
        }

        @Override
        public void onExpansionChanged() {
            // Asks the adapter to redraw after any change in expansion, so the holders rebind and
            // show the new state.
            PushTableAdapter.this.notifyChange();
        }

        /**
         * The row's type is not used; every row gets the same holder type.
         */
        public ColumnCell createTypedRowHolder(View view, PushTableRow pushTableRow) {
            return new PushMessageTableFactory.PushRowHolder(view);
        }

        @Override
        public StateHost getSubscription() {
            // A new handler is made on each call, and it holds no state.
            return new PushSubscriptionKeyHandler();
        }
    }

    @Override
    public RowExpander defaultExpandLogic() {
        return new PushRowModel();
    }

    /** Expands the row, or collapses it when it is the expanded one. */
    public boolean showRow(int position) {
        return expandLogic.expand(position, getVisibleRows());
    }

    public static class PushSubscriptionKeyHandler implements StateHost {
        public PushSubscriptionKeyHandler() {
        }

        @Override
        public String getSubscriptionKey() {
            return "Push Subscription Key";
        }

        /**
         * Each callback casts its arguments to String, so an argument of another type throws
         * ClassCastException before the empty hook runs.
         */
        @Override
        public void unsubscribe(Object obj, boolean z) {
            onKeyFlagged((String) obj, z);
        }

        @Override
        public void subscribe(Object obj, Object obj2) {
            onPairKey((String) obj, (String) obj2);
        }

        @Override
        public void clearPendingState(Object obj) {
            onKeyChanged((String) obj);
        }

        /**
         * Neither lookup nor creation of state is supported; both return null.
         */
        @Override
        public String findStateByTag(String str) {
            return null;
        }

        @Override
        public String createState(ColumnModelBase columnModelBase) {
            return null;
        }

        public void onKeyChanged(String str) {
        }

        public void onPairKey(String str, String str2) {
        }

        public void onKeyFlagged(String str, boolean z) {
        }
    }

    public PushTableAdapter(Activity activity, TableDataModel tableDataModel) {
        super(activity, tableDataModel, LayoutIds.push_message_row, new PushMessageTableFactory());
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // A new click listener is set on each call, so a recycled view always holds the position
        // it was last bound to.
        View view2 = super.getView(i, view, viewGroup);
        view2.findViewById(ViewIds.push_body).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PushTableAdapter.this.showRow(i);
            }
        });
        return view2;
    }
}
