/*
 * Defines an end-aligned table column whose cells show the MORE string for portfolio item rows and
 * nothing for other rows, on top of the cash row holder's own binding.
 */
package rows;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.resources2.ResourceStrings;
import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import cymerex.PartitionedCashRows;
import model2.ColumnModelBase;
import portfolio.PortfolioItem;

/** The "more" cell of a cash row of the impact portfolio, beside its value. */
public class ImpactCashMoreColumn extends TableColumn {

    /** True in the partitioned portfolio's layout. */
    public final boolean partitioned;

    public ImpactCashMoreColumn(String key, int width, boolean partitioned) {
        super(key, width, Gravity.END, R.id.TEXT, ResourceStrings.getString(R.string.MORE));
        this.partitioned = partitioned;
    }

    @Override
    public ColumnCell createViewHolder(final View view) {
        return new PartitionedCashRows.CashRowHolder(view) {
            @Override
            public void bind(ColumnModelBase row) {
                super.bind(row);
                TextView text = view == null ? null : view.findViewById(R.id.TEXT);
                if (text != null) {
                    // Other rows get an empty string rather than being skipped, so a holder that
                    // is bound again to a non-portfolio row drops the text it showed before. The
                    // header from the constructor is the same MORE string.
                    text.setText(row instanceof PortfolioItem ? ResourceStrings.getString(R.string.MORE) : "");
                }
            }
        };
    }
}
