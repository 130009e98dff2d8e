/*
 * Defines the average price column, fed by the AVG_PRICE field and showing the row record's
 * avgPrice string. Each cell update runs the base update first and only then decorates the text
 * with pips. This order is reversed from the ask and bid columns.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import model2.ColumnModelBase;

import resources.StringIds;
import resources.ViewIds;

import app.sort.ValueComparator;

public class AvgPriceColumn extends RecordTextColumn2 {
    public AvgPriceColumn(final int iWidth) {
        super("q.avg.price", iWidth, 5, ViewIds.COLUMN_HEADER, new String[]{ResourceStrings.getString(StringIds.AVG_PRICE_TITLE)});
    }

    public static TableColumn createAvgPrice() {
        // Built with the default width and layout and a double comparator for numeric filtering.
        return TableColumn.applyDefaultLayoutWithFilter(new AvgPriceColumn(defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.AVG_PRICE_FULL_TITLE);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { MarketDataField.AVG_PRICE };
    }

    @Override
    public String formatValue(final OrderEntryBase oeb) {
        // Unchecked cast: every row must be a Record.
        return ((Record) oeb).avgPrice();
    }

    @Override
    public ColumnCell createViewHolder(final View v) {
        return new TextCellRenderer(v, getViewId(), getWeight()) {
            @Override
            public void updateCell(final ColumnModelBase row, final int position) {
                // setPips gets its text from a fresh getCellText call, so each update sets the
                // content description again after the base update.
                super.updateCell(row, position);
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(row), getTextView(), getCellText(row));
            }
            @Override
            public String getCellText(OrderEntryBase oeb) {
                final String ret = formatValue(oeb);
                // Used both when the base renderer needs text and when pips are applied.
                BaseUIUtil.setContentDescriptionByMode(v, ret, "AVG_PRICE_COLUMN");
                return ret;
            }
        };
    }
}
