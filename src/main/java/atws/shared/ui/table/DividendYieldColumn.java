/*
 * Dividend yield column. It supplies the key, width, view id and header, the one market data field
 * it needs, and a cell whose text is the record's dividend yield. createColumn wraps a new
 * instance with default widths and a double comparator for sorting.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import app.marketdata.MarketDataField;

import res.ColorIds;
import res.StringIds;
import res.ViewIds;

import app.resources2.ResourceStrings;

import sorting.ColumnComparators;

/**
 * Width fixed column with information about dividend yield.
 */
public class DividendYieldColumn extends RecordTextColumn2 {

    public static final int columnWidth = ResourceStrings.getDimension(ColorIds.dividendYieldWidth);

    public DividendYieldColumn() {
        // The key q.dvdnd.yld is the one TableLayoutRegistry.getColumnById maps back to
        // createColumn when saved layouts are read.
        super("q.dvdnd.yld", columnWidth, 5, ViewIds.dividendYieldColumn,
                new String[]{ResourceStrings.getString(StringIds.dividendYieldHeader)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultWidthsWithFilter(new DividendYieldColumn(), ColumnComparators.DOUBLE_COMPARATOR);
    }

    @Override
    public String getDescription() {
        return ResourceStrings.getString(StringIds.dividendYieldDescription);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_DIVIDEND_YIELD};
    }

    @Override
    public String formatValue(OrderEntryBase data) {
        // The cast means any data that is not a Record throws ClassCastException here.
        Record rec = (Record) data;
        return rec.getDividendYield();
    }

    @Override
    public ColumnCell createViewHolder(View normalViewLayout) {
        return new RecordColumn(normalViewLayout, getViewId(), columnWidth) {
            @Override
            public String getCellText(OrderEntryBase data) {
                String text = super.getCellText(data);
                // The content description is refreshed each time the text is fetched, so
                // accessibility output follows the shown value.
                BaseUIUtil.setContentDescriptionByMode(normalViewLayout, text, "DIV_YIELD_COLUMN");
                return text;
            }

            @Override
            public String getRecordText(Record record) {
                // The qualified this calls the outer column's formatting, so getRecordText and
                // formatValue always agree.
                return DividendYieldColumn.this.formatValue(record);
            }
        };
    }
}
