/*
 * Defines the bid size column. It shows the row record's bidSize string and sets it as the cell's
 * content description. Unlike the ask size column, its field list comes from a single static array
 * that every instance shares.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import resources.StringIds;
import resources.ViewIds;

import app.sort.ValueComparator;

public class BidSizeColumn extends RecordTextColumn2 {

    /**
     * getFieldIds returns this shared array itself, so writing into it changes the fields for every
     * instance.
     */
    public static final Integer[] types = new Integer[] { MarketDataField.BID_SIZE };

    public static TableColumn createBidSize() {
        // Default width and layout, with a double comparator so filtering treats sizes as numbers.
        return TableColumn.applyDefaultLayoutWithFilter(new BidSizeColumn(defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    public BidSizeColumn(final int iWidth) {
        // The header holds the short bid size title with weight 5; getTitle gives the full title.
        super("q.bid.sz", iWidth, 5, ViewIds.COLUMN_HEADER, new String[]{ResourceStrings.getString(StringIds.BID_SIZE_TITLE)});
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.BID_SIZE_FULL_TITLE);
    }

    @Override
    public Integer[] getFieldIds() {
        // Returns the shared array directly, with no copy made per call.
        return types;
    }

    @Override
    public String formatValue(final OrderEntryBase oeb) {
        // Unchecked cast; a non-Record row throws ClassCastException.
        return ((Record) oeb).bidSize();
    }

    @Override
    public ColumnCell createViewHolder(final View v) {
        return new TextCellRenderer(v, getViewId(), getWeight()) {
            @Override
            public String getCellText(OrderEntryBase oeb) {
                // The size text is returned unchanged once it has been set as the accessibility
                // description.
                String retVal = formatValue(oeb);
                BaseUIUtil.setContentDescriptionByMode(v, retVal, "BID_SIZE_COLUMN");
                return retVal;
            }
        };
    }

}
