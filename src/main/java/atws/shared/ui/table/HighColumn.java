/*
 * Table column showing a record's high price: it requests the HIGH market data field, formats it
 * through Record.high(), and renders it with pips decoration and an accessibility description.
 * createHighColumn applies default widths and a double comparator, so sorting orders rows by
 * numeric value.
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

/**
 * contains the high price
 */
public class HighColumn extends RecordTextColumn2 {

    public HighColumn(int lp) {
        super("q.high",
                lp,
                5,
                ViewIds.high_column,
                new String[] {ResourceStrings.getString(StringIds.high_column_title)});
    }

    public static TableColumn createHighColumn() {
        return TableColumn.applyDefaultWidthsWithFilter(new HighColumn(RecordTextColumn2.defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { MarketDataField.HIGH };
    }

    /**
     * Casts the row to Record, so this column may only be used with rows of that type.
     */
    @Override
    public String formatValue(OrderEntryBase model) {
        return ((Record)model).high();
    }
    
    @Override
    public ColumnCell createViewHolder(final View v) {
        int align = getViewId();
        return new TextCellRenderer(v, align, getWeight()) {
            @Override
            public void updateCell(ColumnModelBase model, int position) {
                super.updateCell(model, position);
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(model), getTextView(), getCellText(model));
            }
            // Also sets the row view's content description from the same formatted text, so the
            // two stay in step on every cell update.
            @Override
            public String getCellText(OrderEntryBase model) {
                String formatted = HighColumn.this.formatValue(model);
                BaseUIUtil.setContentDescriptionByMode(v, formatted, "HIGH_COLUMN");
                return formatted;
            }
        };
    }
}
