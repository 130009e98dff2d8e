/*
 * Defines the time-value-percent column. Its value is the position's exchange code or the record's
 * time-value percent. It subscribes to the time-value-percent field and shows values in the
 * percent_value view. The cell holder shows the column's display value and sets it as a content
 * description tagged "PORTFOLIO_TIME_VALUE_COLUMN". Standalone and pair factories apply the
 * default layout and the default widths respectively.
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
 * Time Value Pct Column in Portfolio tables.
 */
public class TimeValuePctColumn extends PortfolioColumn {
    /**
     * Read once from resources when the class loads.
     */
    public static final int columnId = ResourceStrings.getInteger(ColorIds.time_value_pct_column);
    /**
     * Reads the same resource as columnId, so both variants carry one id value.
     */
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.time_value_pct_column);

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new TimeValuePctColumn("p.time.val.pct", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new TimeValuePctColumn("pp.time.val.pct", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.time_value_pct_title);
    }

    @Override
    public CellHolder createCellHolder(View view) {
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public String getDisplayText(PositionRecord position) {
                // Text and content description share the string from the outer column.
                String string = TimeValuePctColumn.this.getDisplayValue(position);
                BaseUIUtil.setContentDescriptionByMode(view, string, "PORTFOLIO_TIME_VALUE_COLUMN");
                return string;
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // The position's exchange code serves as this column's value.
        return pos.getExchangeCode();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.TIME_VALUE_PCT};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.timeValuePercent();
    }

    public TimeValuePctColumn(String id, int titleResId) {
        // Uses the percent_value view rather than column_value.
        super(id, titleResId, ViewIds.percent_value, new String[]{ResourceStrings.getString(StringIds.time_value_pct_header)});
    }
}
