/*
 * Defines the ask-size column. Its value is the position's sector or the record's ask size, and it
 * subscribes to the ask-size field. Its cell holder shows the column's display value and sets a
 * matching content description tagged "ASK_SIZE_COLUMN". One factory builds a standalone column
 * with the default layout; the other builds a pair-table column with only the default widths.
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
 * Ask Size Column in Portfolio tables.
 */
public class AskSizeColumn extends PortfolioColumn {
    public static final int columnId = ResourceStrings.getInteger(ColorIds.ask_size_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.ask_size_pair_column);

    /**
     * The standalone variant gets the full default layout, while createPairColumn below applies
     * only the default widths.
     */
    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new AskSizeColumn("p.ask.sz", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new AskSizeColumn("pp.ask.sz", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.ask_size_title);
    }

    @Override
    public CellHolder createCellHolder(View view) {
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public String getDisplayText(PositionRecord position) {
                // The content description mirrors the displayed string, so screen readers hear the
                // same value the cell shows.
                String string = AskSizeColumn.this.getDisplayValue(position);
                BaseUIUtil.setContentDescriptionByMode(view, string, "ASK_SIZE_COLUMN");
                return string;
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // The position's sector serves as this column's value.
        return pos.getSector();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.ASK_SIZE};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.askSize();
    }

    public AskSizeColumn(String id, int titleResId) {
        // The header array holds a single string, the ask-size header, and the value is shown in
        // the column_value view.
        super(id, titleResId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.ask_size_header)});
    }
}
