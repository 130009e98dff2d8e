/*
 * Table column that shows the side of each trade row as its long name and sets a string comparator
 * through setFilter2; its cells get an ActionColumnViewHolder, which also colours the text.
 */
package atws.activity.trades;

import android.view.View;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;

import app.resources2.ResourceStrings;
import app.sort.ValueComparator;

import app.trades.state.Order;

import control.Side;

public class ActionColumn extends TradeColumn {

    public static final int ACTION_WEIGHT = ResourceStrings.getInteger(R.integer.trade_action_column_weight);

    public ActionColumn() {
        super("t.ac", ACTION_WEIGHT, 5, ResourceStrings.getString(R.string.ACTION));
        setMinWidth(R.layout.trade_row_action_column);
        setMaxWidth(R.id.action_text_field);
        setFilter2(ValueComparator.STRING_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{2};
    }

    @Override
    public String cellText(TradeRow model) {
        final Order trade = model.getOrder();
        // A missing order or a missing side gives null text instead of an exception.
        Side tradeSide = trade != null && trade.getSide() != null ? Side.fromCode(trade.getSide()) : null;
        return tradeSide != null ? tradeSide.getLongName() : null;
    }

    @Override
    public Object valueFor(TradeRow row) {
        final Order trade = row.getOrder();
        // getExtra in TradeColumn reads this value, so it exposes the raw side string rather than
        // the long name that cellText shows.
        return trade != null && trade.getSide() != null ? trade.getSide().toString() : null;
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        final int maxWidth = getMaxWidth();
        // The same view is passed both as the cell and as the view whose context is used to pick
        // the text colour.
        return new ActionColumnViewHolder(this, view, maxWidth, getWeight(), view);
    }

}
