package cymerex;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.partitioned.PartitionRow;
import atws.activity.portfolio.CashColumn;
import atws.app.R;
import atws.shared.activity.partitions.CymeRexRowType;
import model2.ColumnModelBase;

/**
 * The cell of a row of the partitioned portfolio: a cash row of the (non-impact) portfolio table, coloured in the activity's
 * theme, or a partition row (PartitionRow), whose title and value it shows in its label and amount views.
 */
public class PartitionedRowHolder extends CashColumn.CashViewHolder {
    private final Activity m_activity;
    /** The row's view. */
    public final View itemView;
    /** The title of a partition row (view label); null in a row without one. */
    public final TextView labelView;
    /** The value of a partition row (view amount); null in a row without one. */
    public final TextView amountView;

    public PartitionedRowHolder(Activity activity, View view) {
        super(view, 0);
        m_activity = activity;
        itemView = view;
        labelView = view.findViewById(R.id.label);
        amountView = view.findViewById(R.id.amount);
    }

    public PartitionedRowHolder(View view) {
        this(null, view);
    }

    @Override
    public Context getCellContext() {
        return m_activity != null ? m_activity : super.getCellContext();
    }

    /** A partition row is shown through bindRow, with its row type. */
    @Override
    public void bind(ColumnModelBase rowHint) {
        super.bind(rowHint);
        if (rowHint instanceof PartitionRow) {
            bindRow((PartitionRow) rowHint, ((PartitionRow) rowHint).getRowType());
        }
    }

    /** Shows the row's info; returns the view it is shown in. Subclasses show more of the row. */
    public View bindRow(PartitionRow row, CymeRexRowType type) {
        setRowInfo(row.getRowInfo());
        return itemView;
    }

    /** The view that shows the row at the position: the given one, else the row's own. */
    public View viewForPosition(View bindView, int position) {
        return bindView != null ? bindView : itemView;
    }

    /** The title of the info in the label, its value in the amount view; null info clears both. */
    public void setRowInfo(PartitionRow.RowInfo info) {
        if (labelView != null) {
            labelView.setText(info != null ? info.getTitle() : null);
        }
        if (amountView != null) {
            amountView.setText(info != null ? info.getValue() : null);
        }
    }
}
