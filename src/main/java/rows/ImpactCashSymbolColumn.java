package rows;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.resources2.ResourceStrings;
import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import cymerex.PartitionedCashRows;
import model2.ColumnModelBase;
import portfolio.PortfolioItem;

/** The label of a cash row of the impact portfolio: its total value label (as CashColumn shows it). */
public class ImpactCashSymbolColumn extends TableColumn {

    /** True when the layout has the more column beside the value column. */
    public final boolean withMoreColumn;

    public ImpactCashSymbolColumn(String key, int width, boolean withMoreColumn) {
        super(key, width, Gravity.START, R.id.SYMBOL, ResourceStrings.getString(R.string.SYMBOL));
        this.withMoreColumn = withMoreColumn;
    }

    @Override
    public ColumnCell createViewHolder(final View view) {
        return new PartitionedCashRows.CashRowHolder(view) {
            @Override
            public void bind(ColumnModelBase row) {
                super.bind(row);
                TextView text = view == null ? null : view.findViewById(R.id.SYMBOL);
                if (text != null && row instanceof PortfolioItem) {
                    text.setText(BaseUIUtil.getTotalValueLabel(((PortfolioItem) row).getSymbol()));
                }
            }
        };
    }
}
