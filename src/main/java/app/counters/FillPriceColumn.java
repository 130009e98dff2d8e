/*
 * Shows the order's fill price as text and sorts it with the double comparator. The cell adds a
 * pips decoration to the price. getExtra hands the base column's numeric value of the row to the
 * sort. The cell decorates the text after the base update has set it.
 */
package app.counters;

import android.view.View;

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

public class FillPriceColumn extends TextColumn {

    public static final int columnWeight = ResourceStrings.getInteger(R.integer.orders_fill_price_column_weight);

    public FillPriceColumn() {
        super("o.fp", columnWeight, 5, ResourceStrings.getString(R.string.PRICE));
        setFilter2(ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getResourceIds() {
        return getFieldIds();
    }

    @Override
    public Integer[] getFieldIds() {
        // This is the only market data field the column requests, and getResourceIds reports it
        // too.
        return new Integer[]{MarketDataField.FIELD_12};
    }

    @Override
    public Object getExtra(ColumnModelBase model) {
        return getNumericValue(model);
    }

    @Override
    public String getValueText(OrderRow model) {
        final OrderRecord3 record = model.getRecord();
        // A row without a record shows null text.
        return record != null ? record.getFillPrice() : null;
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        final int maxWidth = getMaxWidth();
        return new FillPriceCell(view, maxWidth, getWeight());
    }

    public class FillPriceCell extends TextCell {

        public FillPriceCell(View view, int maxWidth, int weight) {
            super(view, maxWidth, weight);
        }

        @Override
        public void update(int position, ColumnModelBase model) {
            super.update(position, model);
            // Pips are applied after the base update so they decorate the text that was just set.
            // The cast requires every model bound here to be an OrderRow.
            ColumnDecorations.setPips((OrderRow)model, getTextView(), FillPriceColumn.this.getValueText((OrderRow)model));
        }
    }
}
