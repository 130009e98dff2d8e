/*
 * Shows a row's symbol and, unless the row is special, its exchange in one left-aligned column
 * headed by the symbol string. The column starts with the text minimum width, the default cell and
 * a string comparator, so its values sort as strings. getExtra returns the bare symbol for the
 * same rows that bind fills, which are TableRow rows whose getSize() is false.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.resources2.ResourceStrings;
import app.sort.ValueComparator;

import model2.ColumnModelBase;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

public abstract class TextColumn extends TableColumn {
    public TextColumn(String key, int weight) {
        // The header view is symbolHeader and the single value is the symbol string. Gravity.LEFT
        // stays left in right-to-left layouts, unlike START.
        super(key, weight, Gravity.LEFT, ViewIds.symbolHeader, ResourceStrings.getString(StringIds.symbol));
        setMinWidth(LayoutIds.textMinWidth);
        setDefaultIndex(LayoutIds.defaultCell);
        // Because a min width is set and this filter is non-null, hasFilter is true whenever
        // textMinWidth is positive.
        setFilter2(ValueComparator.STRING_COMPARATOR);
    }

    @Override
    public String getHeaderText() {
        return ResourceStrings.getString(StringIds.symbol);
    }

    @Override
    public CellHolder createViewHolder(View v) {
        return new TextViewHolder(v);
    }

    @Override
    public Object getExtra(final ColumnModelBase row) {
        if (row instanceof TableRow && !row.getSize()) {
            TableRow tableRow = (TableRow) row;
            // A null symbol is passed through StringUtils.notNull before it becomes the extra.
            // Rows that fail the check get null.
            return new StringBuilder(StringUtils.notNull(tableRow.getSymbol())).toString();
        }
        return null;
    }


    public static class TextViewHolder extends SymbolExchangeHolder {

        public TextViewHolder(View convertView) {
            super(convertView);
        }

        @Override
        public void bind(final ColumnModelBase item) {
            // Rows that fail this check leave the holder's symbol and exchange as last bound.
            if (item instanceof TableRow && !item.getSize()) {
                TableRow row = ( TableRow) item;
                setSymbolText(row.getSymbol());
                setSymbolTextColor(getCellTextColor());
                // A special row hides its exchange entirely (GONE, not just invisible). Other rows
                // show the exchange text, resolved in the holder's context.
                if (item.isSpecial()) {
                    setExchangeVisibility(View.GONE);
                } else {
                    setExchangeVisibility(View.VISIBLE);
                    setExchangeText(row.getExchangeText(getContext2()));
                }
            }
        }
    }
}
