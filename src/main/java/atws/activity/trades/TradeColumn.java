/*
 * Base class for the trade table's columns. A subclass supplies cellText and its field ids, and
 * the inner TradeColumnViewHolder turns a TradeRow into cell text, gravity and extra width.
 * getResourceIds returns getFieldIds, and getExtra returns valueFor, which defaults to cellText,
 * so subclasses override only those hooks.
 */
package atws.activity.trades;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.FixedWidthColumn;
import atws.shared.ui.table.ResourceIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.WidthAdjustable;
import atws.shared.util.BaseUIUtil;

import model2.ColumnModelBase;

/**
 * Base class for trade table columns. Each instance takes TableColumn's default layout on
 * construction, and every column uses the R.id.COLUMN_0 view id with a single title.
 */
public abstract class TradeColumn extends TableColumn implements ResourceIdsProvider {

    public TradeColumn(String key, int defWeight, int maxWidth, String title) {
        super(key, defWeight, maxWidth, R.id.COLUMN_0, new String[]{title});
        TableColumn.applyDefaultLayout(this);
    }

    /**
     * Holders call this only for rows whose order is non-null; it may return null for an empty
     * cell.
     */
    public abstract String cellText(TradeRow row);

    @Override
    public Integer[] getResourceIds() {
        return getFieldIds();
    }

    /**
     * Defaults to the display text; a column can override it to expose a different value through
     * getExtra.
     */
    public Object valueFor(TradeRow row) {
        return cellText(row);
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        int maxWidth = getMaxWidth();
        // Passes a content description built from the column key, for example t.ac.cell for the
        // action column, before the holder is made.
        BaseUIUtil.setContentDescriptionByMode(view, null, getKey() + ".cell");
        return new TradeColumnViewHolder(view, maxWidth, getWeight());
    }

    @Override
    public Object getExtra(ColumnModelBase row) {
        Object res = null;
        // Rows of any other type give null.
        if (row instanceof TradeRow) {
            TradeRow r = (TradeRow) row;
            res = valueFor(r);
        }
        return res;
    }

    /**
     * Inner class, so that bind and getCellText can reach the owning column's gravity and cellText
     * through TradeColumn.this; subclasses create it with column.super(...).
     */
    public class TradeColumnViewHolder extends FixedWidthColumn implements WidthAdjustable {
        public TradeColumnViewHolder(View v, int width, int weight) {
            super(v, width, weight);
        }

        @Override
        public void setExtraWidth(int width) {
            TextView tv = getTextView();
            // Extra width applies only when the text view is a FixedColumnTextView; other text
            // views ignore it.
            if (tv instanceof FixedColumnTextView) {
                ((FixedColumnTextView) tv).extraWidth(width);
            }
        }

        @Override
        public void bind(ColumnModelBase modelItem) {
            super.bind(modelItem);
            TextView textView = getTextView();
            textView.setGravity(TradeColumn.this.getGravity());
        }

        @Override
        public String getCellText(ColumnModelBase model) {
            String cellText = null;
            if (model instanceof TradeRow) {
                TradeRow tradeRow = (TradeRow) model;
                if (tradeRow.getOrder() != null) {
                    cellText = TradeColumn.this.cellText(tradeRow);
                }
            }
            return cellText;
        }
    }
}
