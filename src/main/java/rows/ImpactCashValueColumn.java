/*
 * Defines an end-aligned table column whose cells show a portfolio item's market value text,
 * coloured by its sign. This runs after the cash row holder's own binding.
 */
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
import portfolio.PositionRecord;

/** The value of a cash row of the impact portfolio, coloured by its sign (as CashColumn shows it). */
public class ImpactCashValueColumn extends TableColumn {

    public ImpactCashValueColumn(String key, int width) {
        super(key, width, Gravity.END, R.id.MARKET_VALUE, ResourceStrings.getString(R.string.MARKET_VALUE));
    }

    @Override
    public ColumnCell createViewHolder(final View view) {
        return new PartitionedCashRows.CashRowHolder(view) {
            @Override
            public void bind(ColumnModelBase row) {
                super.bind(row);
                TextView text = view == null ? null : view.findViewById(R.id.MARKET_VALUE);
                // Only a PortfolioItem with details supplies a value. For any other row, or when
                // the details or the text view are missing, the cell keeps what an earlier bind
                // set.
                PositionRecord position = row instanceof PortfolioItem ? ((PortfolioItem) row).getDetails() : null;
                if (text != null && position != null) {
                    String value = position.getMarketValue();
                    text.setText(value);
                    // The colour is taken from the same string that is shown, so the text and its
                    // colour always agree.
                    text.setTextColor(BaseUIUtil.getSignColor(value, getCellContext()));
                }
            }
        };
    }
}
