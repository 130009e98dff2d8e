/*
 * Defines the realized profit-and-loss column: it asks for FIELD_REALIZED_PNL, sorts as doubles
 * and fills cells from Record.realizedPnl. Unlike the change columns, it builds its cells with a
 * RecordTextColumn renderer. That renderer's getRecordText reuses formatValue, and its getCellText
 * announces the text through the parent's content description. Width falls back to
 * realized_pnl_width when no positive max width is set.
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

public class RealizedPnlColumn extends RecordTextColumn2 {
    public static final int positiveColor = ResourceStrings.getColor(ColorIds.realized_pnl_positive);
    public static final int negativeColor = ResourceStrings.getColor(ColorIds.realized_pnl_negative);

    public RealizedPnlColumn(boolean changePositive) {
        super("q.rlz.pnl", defaultWidth, 5, ViewIds.signed_cell, new String[]{ResourceStrings.getString(StringIds.realized_pnl_short)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultWidthsWithFilter(new RealizedPnlColumn(true), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public String getText() {
        return ResourceStrings.getString(StringIds.realized_pnl);
    }

    @Override
    public Integer[] getFieldIds() {
        // Builds a new array on each call, where the change columns return a shared field.
        return new Integer[]{MarketDataField.FIELD_REALIZED_PNL};
    }

    @Override
    public String formatValue(OrderEntryBase a_) {
        // The cast is unchecked, so formatValue must only receive a Record.
        return ((Record) a_).realizedPnl();
    }

    @Override
    public ColumnCell createViewHolder(View parent) {
        int ww = getMaxWidth();
        // A max width of zero or less falls back to the realized_pnl_width value.
        if (ww <= 0) {
            ww = ViewIds.realized_pnl_width;
        }

        return new RecordTextColumn(parent, ww, getWeight()) {
            @Override
            public String getCellText(OrderEntryBase a_) {
                // The base renderer's text is announced unchanged, including an empty one.
                String cellText = super.getCellText(a_);
                BaseUIUtil.setContentDescriptionByMode(parent, cellText, "REALIZED_PNL_COLUMN");
                return cellText;
            }

            @Override
            public String getRecordText(Record rec) {
                return formatValue(rec);
            }
        };
    }
}
