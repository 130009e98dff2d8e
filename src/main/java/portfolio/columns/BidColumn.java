/*
 * Defines the bid-price column with pip-decorated cells. The holder sets pips from the cell text,
 * then lets the base class write text and color, and tags the view for accessibility with
 * "BID_COLUMN". Values come from the position's hedge type or the record's bid price, and the
 * column subscribes to the bid field. One factory builds the standalone variant with the default
 * layout; the other builds the pair variant with the default widths.
 */
package portfolio.columns;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.ColoredTextColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import control.Record;
import app.resources2.ResourceStrings;
import app.marketdata.MarketDataField;
import model2.ColumnModelBase;
import portfolio.PositionRecord;
import resources.ColorIds;
import resources.StringIds;
import resources.ViewIds;

/**
 * Bid Column in Portfolio tables.
 */
public class BidColumn extends PortfolioColumn {
    /**
     * Both ids are read once from resources at class load, one for each variant.
     */
    public static final int columnId = ResourceStrings.getInteger(ColorIds.bid_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.bid_pair_column);

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new BidColumn("p.bid", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new BidColumn("pp.bid", pairColumnId));
    }

    @Override
    public CellHolder createCellHolder(View view) {
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public void updateTextAndColor(ColumnModelBase data, int color) {
                TextView view = getTextView();
                // Pips go on first, then the base update applies the text and color.
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(data), view, getCellText(data));
                super.updateTextAndColor(data, color);
            }

            @Override
            public String getDisplayText(PositionRecord position) {
                // Uses the outer column's display value for the text and reuses it as the content
                // description.
                String string = BidColumn.this.getDisplayValue(position);
                BaseUIUtil.setContentDescriptionByMode(view, string, "BID_COLUMN");
                return string;
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // The position's hedge type serves as this column's value.
        return pos.getHedgeType();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.BID};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.bidPrice();
    }

    /**
     * This constructor applies no layout: createColumn adds the default layout, and
     * createPairColumn adds only the default widths.
     */
    public BidColumn(String id, int titleResId) {
        super(id, titleResId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.bid_header)});
    }
}
