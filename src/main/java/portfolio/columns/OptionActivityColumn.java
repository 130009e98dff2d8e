/*
 * Defines the option activity column, which shows the OPT_VOLUME market data value of a position's
 * contract. Its ids come from the volume column resources. Unlike the base cell, its cell also
 * hands the shown text to BaseUIUtil.setContentDescriptionByMode.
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
 * Option activity column in Portfolio tables: the option volume of the position's contract.
 */
public class OptionActivityColumn extends PortfolioColumn {
    public static final int columnId = ResourceStrings.getInteger(ColorIds.volume_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.volume_pair_column);

    public OptionActivityColumn(String id, int titleId) {
        super(id, titleId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.option_activity_header)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new OptionActivityColumn("p.opt.act", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new OptionActivityColumn("pp.opt.act", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.option_activity_title);
    }

    @Override
    public CellHolder createCellHolder(View view) {
        // The key constructor finds this column in the base key registry and so its text view id.
        // It falls back to the view's first text view with an id when the layout has none. The
        // weight is passed as the width.
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public String getDisplayText(PositionRecord position) {
                String string = OptionActivityColumn.this.getDisplayValue(position);
                // Runs each time the text is computed, so the description follows the value; a
                // missing value arrives as null.
                BaseUIUtil.setContentDescriptionByMode(view, string, "OPTION_ACTIVITY_COLUMN");
                return string;
            }
        };
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.OPT_VOLUME};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.marketDataValue(MarketDataField.OPT_VOLUME);
    }
}
