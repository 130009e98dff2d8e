/*
 * Defines the price-change column: it asks for FIELD_CH, sorts as doubles and reports a span of
 * two through SpanProvider. Its renderer displays Record.displayChange, while pip counting uses
 * the raw Record.change text, so the measured and shown strings are taken separately. The pip
 * count is pushed before the base text and colour update, so it is already in place when the new
 * text is set. Each text fetch also updates the parent's content description.
 */
package atws.shared.ui.table;

import android.view.View;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import app.sort.ValueComparator;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import model2.ColumnModelBase;

import resources.ColorIds;
import resources.StringIds;
import resources.ViewIds;

public class ChangePriceColumn extends RecordTextColumn2 implements TableColumn.SpanProvider {

    public static final int positiveColor = ResourceStrings.getColor(ColorIds.change_positive);
    public static final int negativeColor = ResourceStrings.getColor(ColorIds.change_negative);

    public final Integer[] types = new Integer[]{MarketDataField.FIELD_CH};

    public ChangePriceColumn(boolean changePositive) {
        super("q.ch", defaultWidth, 5, ViewIds.change_cell, new String[]{ResourceStrings.getString(StringIds.change_short)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultWidthsWithFilter(new ChangePriceColumn(true), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public String getText() {
        return ResourceStrings.getString(StringIds.change);
    }

    @Override
    public Integer[] getFieldIds() {
        return types;
    }

    @Override
    public String formatValue(OrderEntryBase a_) {
        // Returns change(), not the displayChange() text that the cell renders.
        return ((Record) a_).change();
    }

    @Override
    public int getSpan() {
        // A fixed span of 2 for every row.
        return 2;
    }

    @Override
    public ColumnCell createViewHolder(View parent) {
        int ww = getMaxWidth();

        // A max width of zero or less falls back to the change_width value.
        if (ww <= 0)
            ww = ViewIds.change_width;

        return new RecordColumn(parent, ww, getWeight()) {
            @Override
            public String getRecordText(Record rec) {
                return rec.displayChange();
            }

            @Override
            public void updateTextAndColor(ColumnModelBase item, int alpha) {
                // Example: change text "1.2345" with a size2() of 2 has its point at index 1,
                // giving 6 - 1 - 2 = 3 pips.
                ColumnDecorations.setPips(asDataItem(item), getTextView(), getChangeText(item));
                super.updateTextAndColor(item, alpha);
            }

            @Override
            public String getCellText(OrderEntryBase record) {
                String cellText = super.getCellText(record);
                BaseUIUtil.setContentDescriptionByMode(parent, cellText, "CHANGE_PRICE_COLUMN");
                return cellText;
            }

            public final String getChangeText(ColumnModelBase item) {
                OrderEntryBase oeb = recordOf(item);
                // Rows without a Record give "", which decimalPlaces turns into 0 pips.
                return oeb instanceof Record ? ((Record) oeb).change() : "";
            }

        };
    }

}
