/*
 * Defines the percent-change column: it asks for FIELD_CH_PER, sorts numerically with the double
 * comparator and formats cells from Record.changePercent. createViewHolder builds a RecordColumn
 * renderer. Rows that are not a Record therefore show "", and colouring follows RecordColumn's
 * override rules. Each text fetch also updates the parent's content description.
 */
package atws.shared.ui.table;

import android.view.View;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import app.sort.ValueComparator;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import resources.ColorIds;
import resources.StringIds;
import resources.ViewIds;

public class ChangePercentColumn extends RecordTextColumn2 {
    public static final int positiveColor = ResourceStrings.getColor(ColorIds.change_percent_positive);
    public static final int negativeColor = ResourceStrings.getColor(ColorIds.change_percent_negative);

    /**
     * getFieldIds hands out this same array instance each time, so changing its contents changes
     * what the column reports.
     */
    public final Integer[] types = new Integer[]{MarketDataField.FIELD_CH_PER};

    /**
     * The column takes the default width share; changePositive is not read. createColumn always
     * passes true.
     */
    public ChangePercentColumn(boolean changePositive) {
        super("q.ch.pct", defaultWidth, 5, ViewIds.signed_cell, new String[]{ResourceStrings.getString(StringIds.change_percent_short)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultWidthsWithFilter(new ChangePercentColumn(true), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public String getText() {
        return ResourceStrings.getString(StringIds.change_percent);
    }

    @Override
    public Integer[] getFieldIds() {
        return types;
    }

    @Override
    public String formatValue(OrderEntryBase a_) {
        return ((Record) a_).changePercent();
    }

    @Override
    public ColumnCell createViewHolder(View parent) {
        int ww = getMaxWidth();
        // When getMaxWidth gives zero or less, the change_percent_width value is used instead.
        if (ww <= 0)
            ww = ViewIds.change_percent_width;

        return new RecordColumn(parent, ww, getWeight()) {
            @Override
            public String getRecordText(Record rec) {
                // Reuses formatValue, so the column value and the cell text come from the same
                // Record getter.
                return formatValue(rec);
            }

            @Override
            public String getCellText(OrderEntryBase record) {
                // super gives "" for a row that is not a Record, and that empty string is what
                // gets announced.
                String cellText = super.getCellText(record);
                BaseUIUtil.setContentDescriptionByMode(parent, cellText, "CHANGE_PERCENT_COLUMN");
                return cellText;
            }
        };
    }
}
