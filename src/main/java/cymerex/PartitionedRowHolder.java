package cymerex;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import atws.activity.portfolio.CashColumn;

/** The cell of a cash row of the (non-impact) portfolio table: the cash column's holder, coloured in the activity's theme. */
public class PartitionedRowHolder extends CashColumn.CashViewHolder {
    private final Activity m_activity;

    public PartitionedRowHolder(Activity activity, View view) {
        super(view, 0);
        m_activity = activity;
    }

    @Override
    public Context getCellContext() {
        return m_activity != null ? m_activity : super.getCellContext();
    }
}
