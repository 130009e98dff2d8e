/*
 * A single status column for the trades table. It shows either the trade's description line or,
 * for a placeholder row, a no-data message as wide as the screen. The resource id it asks for
 * depends on the company-name setting, read at call time. Each bind switches between the
 * description container and the no-data text, and it enables the root view only for real trade
 * rows.
 */
package atws.activity.trades;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.trades.state.Order;

import atws.app.R;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ResourceIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import model2.ColumnModelBase;

import text.StringUtils;

public class TradesStatusTable extends TableColumn implements ResourceIdsProvider {

    public TradesStatusTable(String[] columnIds) {
        super(
                100,
                Gravity.CENTER_VERTICAL,
                R.id.column_0,
                columnIds);
    }


    @Override
    public Integer[] getResourceIds() {
        // The setting is read on every call, so a changed company-name option takes effect the
        // next time ids are requested.
        return new Integer[]{AppConfig.instance.isShowCompanyName() ? 14 : Integer.MAX_VALUE};
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new StatusViewHolder(view);
    }

    public static class StatusViewHolder extends ColumnCell {
        public final View cellContainer;
        public final TextView description;
        public final TextView noDataText;
        public final View rootView;

        public StatusViewHolder(View rootView) {
            super(rootView);
            cellContainer = rootView.findViewById(R.id.cell_container);
            description = rootView.findViewById(R.id.DESCRIPTION);
            noDataText = rootView.findViewById(R.id.no_data);
            this.rootView = rootView;
        }

        @Override
        public void bind(ColumnModelBase m) {

            // Rows that are not TradeRow leave the cell untouched.
            if (!(m instanceof TradeRow)) {
                return;
            }

            TradeRow r = (TradeRow) m;
            boolean tradeRow = r.isTradeRow();
            boolean noData = !tradeRow;

            if (noData) {
                // Any row that is not a trade row is cast to NoDataRow here.
                TradeRow.NoDataRow noDataRow = (TradeRow.NoDataRow) m;

                String text = noDataRow.getText();
                noDataText.setText(text);

                // The width is set to the full screen so the message centres across the screen
                // rather than inside the column.
                noDataText.getLayoutParams().width = BaseUIUtil.getScreenWidth(cellContainer.getContext());
                description.setVisibility(View.GONE);

                //attach NO DATA text to the center of a screen.
                int gravity;
                // Gravity 0, the NoDataRow default, centres the text; any other value aligns it to
                // the start.
                if (noDataRow.getGravity() == 0) {
                    gravity = Gravity.CENTER;
                } else {
                    gravity = Gravity.START;
                }

                noDataText.setGravity(gravity);
            } else {
                Order o = r.getOrder();
                String text = o != null ? o.getCompanyName() : null;
                // The company name comes first; the order description is used only when the name
                // is empty and company names are enabled. If the text is still empty, the
                // description view is hidden.
                if (o != null && StringUtils.isEmpty(text) && AppConfig.instance.isShowCompanyName()) {
                    text = o.getDescription();
                }

                description.setVisibility(StringUtils.isNotEmpty(text) ? View.VISIBLE : View.GONE);
                description.setText(text);
            }

            // Visibility and enabled state are set after both branches, so a recycled cell always
            // ends up showing exactly one of the two views.
            noDataText.setVisibility(noData ? View.VISIBLE : View.GONE);
            cellContainer.setVisibility(noData ? View.GONE : View.VISIBLE);
            rootView.setEnabled(tradeRow);
        }
    }
}
