/*
 * Defines the bid-size column. Its value is the position's order type or the record's bid size,
 * and it subscribes to the bid-size field. The cell holder shows the column's display value and
 * sets the same string as a content description tagged "BID_SIZE_COLUMN". One factory builds the
 * standalone variant with the default layout; the other builds the pair variant with only the
 * default widths.
 */
package portfolio.columns;

import android.view.View;

import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import control.Record;
import app.resources2.ResourceStrings;
import app.marketdata.MarketDataField;
import portfolio.PositionRecord;
import resources.ColorIds;
import resources.StringIds;
import resources.ViewIds;

/**
 * Bid Size Column in Portfolio tables.
 */
public class BidSizeColumn extends PortfolioColumn {
    public static final int columnId = ResourceStrings.getInteger(ColorIds.bid_size_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.bid_size_pair_column);

    /**
     * The standalone variant gets the full default layout; createPairColumn applies only the
     * default widths.
     */
    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new BidSizeColumn("p.bid.sz", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new BidSizeColumn("pp.bid.sz", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.bid_size_title);
    }

    @Override
    public CellHolder createCellHolder(View view) {
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public String getDisplayText(PositionRecord position) {
                // The text comes from the outer column and is reused for the accessibility
                // description.
                String string = BidSizeColumn.this.getDisplayValue(position);
                BaseUIUtil.setContentDescriptionByMode(view, string, "BID_SIZE_COLUMN");
                return string;
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // The position's order type serves as this column's value.
        return pos.getOrderType();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.BID_SIZE};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.bidSize();
    }

    public BidSizeColumn(String id, int titleResId) {
        // A one-entry header array holding the bid-size header; the value view is column_value.
        super(id, titleResId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.bid_size_header)});
    }
}
