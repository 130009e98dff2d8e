/*
 * Shows the last price, sorted numerically with the double comparator. The cell adds pips and a
 * tick-direction decoration shifted by a dimension resource. Unlike the fill price cell, this one
 * decorates in bind, before the base bind runs. getExtra hands the base column's numeric value of
 * the row to the sort.
 */
package app.counters;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ColumnDecorations;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import model2.ColumnModelBase;

import orders.OrderRecord3;

import app.jaltavio.table.TextColumn;
import app.jaltavio.table.OrderRow;

import app.sort.ValueComparator;

public class LastPriceColumn extends TextColumn {

    public static final int columnWeight = ResourceStrings.getInteger(R.integer.orders_last_column_weight);
    /**
     * The offset is read once from the dimension resource when the class loads.
     */
    public static final int tickOffset = ResourceStrings.getDimension(R.dimen.orders_last_column_tick_offset);

    public LastPriceColumn() {
        super("o.lst", columnWeight, 5, ResourceStrings.getString(R.string.LAST));
        setFilter2(ValueComparator.DOUBLE_COMPARATOR);
    }

    public static int getTickOffset() {
        return tickOffset;
    }

    @Override
    public Integer[] getResourceIds() {
        return getFieldIds();
    }

    @Override
    public Integer[] getFieldIds() {
        // The column requests two market data fields, and getResourceIds reports both.
        return new Integer[]{MarketDataField.FIELD_0, MarketDataField.FIELD_59};
    }

    @Override
    public Object getExtra(ColumnModelBase model) {
        return getNumericValue(model);
    }

    @Override
    public String getValueText(OrderRow model) {
        final OrderRecord3 record = model.getRecord();
        // A row without a record shows null text.
        return record != null ? record.getLastPrice() : null;
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        final int maxWidth = getMaxWidth();
        return new LastPriceCell(view, maxWidth, getWeight());
    }

    public class LastPriceCell extends TextCell {

        public LastPriceCell(View view, int maxWidth, int weight) {
            super(view, maxWidth, weight);
        }

        @Override
        public void bind(ColumnModelBase model) {
            final TextView textView = getTextView();
            ColumnDecorations.setPips((OrderRow)model, textView, LastPriceColumn.this.getValueText((OrderRow)model));
            final OrderRecord3 record = ((OrderRow)model).getRecord();
            // A missing record is passed as tick direction 0.
            ColumnDecorations.applyTickDecoration(textView, record != null ? record.getTickDirection() : 0, LastPriceColumn.getTickOffset());
            // The base bind runs only after both decorations are applied.
            super.bind(model);
        }
    }
}
