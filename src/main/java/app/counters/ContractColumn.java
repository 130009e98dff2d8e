/*
 * Shows an order's contract in a table cell and indents child orders with a gap view that gets
 * wider with the row's nesting level. getExtra supplies the row's contract text and falls back to
 * the base extra when that text is empty. The cell holder finds the gap view once when it is
 * built, then resizes or hides it on every update.
 */
package app.counters;

import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TextColumn;

import app.resources2.ResourceStrings;

import model2.ColumnModelBase;

import app.jaltavio.table.OrderChildGapHolder;
import app.jaltavio.table.OrderRow;

import text.StringUtils;

public class ContractColumn extends TextColumn {

    public static final int columnWeight = ResourceStrings.getInteger(R.integer.orders_contracct_det_column_weight);

    public ContractColumn() {
        super("o.sy", columnWeight);
        // The minimum width is taken from the contract layout resource.
        setMinWidth(R.layout.live_orders_contract_and_addinfo_new);
    }

    @Override
    public CellHolder createViewHolder(View view) {
        return new ContractCell(view);
    }

    @Override
    public Object getExtra(ColumnModelBase model) {
        final String representation = ((OrderRow)model).getContractText();
        // Null or empty contract text falls back to the base column's extra.
        return StringUtils.isNotEmpty(representation) ? representation: super.getExtra(model);
    }

    public static final class ContractCell extends TextViewHolder {

        public final View gapView;

        public ContractCell(View view) {
            super(view);
            // The layout must contain child_order_left_gap, because update uses this view without
            // a null check.
            gapView = view.findViewById(R.id.child_order_left_gap);
        }

        @Override
        public void update(int columnPosition, ColumnModelBase model) {
            super.update(columnPosition, model);
            if (model instanceof OrderRow) {
                // Level 0 hides the gap. A level n child gets width scaleWidth(n), so
                // level 2 uses scaleWidth(2).
                final int gapLevel = ((OrderRow)model).getChildLevel();
                if (0 == gapLevel) {
                    gapView.setVisibility(View.GONE);
                } else {
                    // The existing layout params are reused with a new width and set back so the
                    // view lays out again. VISIBLE is set every time because a reused holder may
                    // have been hidden by an earlier level-0 row.
                    final ViewGroup.LayoutParams gapLayoutParams = gapView.getLayoutParams();
                    gapLayoutParams.width = OrderChildGapHolder.scaleWidth(gapLevel);
                    gapView.setLayoutParams(gapLayoutParams);
                    gapView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
