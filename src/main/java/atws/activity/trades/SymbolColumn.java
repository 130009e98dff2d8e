/*
 * Column showing the row's symbol, with widths taken from the trade contract layout and the SYMBOL
 * view. Its holder also fills a separate ADD_INFO text view with the order description.
 */
package atws.activity.trades;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;

import app.resources2.ResourceStrings;
import app.sort.ValueComparator;

public class SymbolColumn extends TradeColumn {

    public static final int SYMBOL_WEIGHT = ResourceStrings.getInteger(R.integer.trade_symbol_column_weight);

    public SymbolColumn() {
        super("t.sy", SYMBOL_WEIGHT, 3, ResourceStrings.getString(R.string.INSTRUMENT));
        setMinWidth(R.layout.contract_and_addinfo_trades_new);
        setMaxWidth(R.id.SYMBOL);
        setFilter2(ValueComparator.STRING_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        // Four field ids are returned, and getResourceIds in TradeColumn passes the same array on.
        return new Integer[]{1, 15, 16, 19};
    }

    @Override
    public String cellText(TradeRow tradeRow) {
        final CharSequence symbol = tradeRow.getSymbol();
        // getSymbol returns a CharSequence, so it is converted to a String; a null symbol gives
        // null text.
        return symbol != null ? symbol.toString() : null;
    }

    @Override
    public ColumnCell createViewHolder(View v) {
        int maxWidth = getMaxWidth();
        // The ADD_INFO view is looked up once here and kept by the holder, so bind does not search
        // the row each time.
        final TextView addInfoView = v.findViewById(R.id.ADD_INFO);
        return new SymbolColumnViewHolder(this, v, maxWidth, getWeight(), addInfoView);
    }
}
