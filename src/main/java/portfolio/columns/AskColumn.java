/*
 * Defines the ask-price column for portfolio tables. Each instance carries a key, a title resource
 * id, the value view id and a one-string header, and hands out cell holders that render its text.
 * Before the base class writes a cell's text and color, the holder adds pip decoration, and it
 * sets an accessibility description. Position values come from getValue and record values from
 * getRecordValue. The column subscribes only to the ask market-data field.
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
 * Ask column in portfolio tables.
 */
public class AskColumn extends PortfolioColumn {
    /**
     * Read once from resources when the class loads; createColumn passes it as the title resource
     * id.
     */
    public static final int columnId = ResourceStrings.getInteger(ColorIds.ask_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.ask_pair_column);

    /**
     * The constructor already applies the default layout, so the instance built by
     * createPairColumn ends up with both the default layout and the default widths.
     */
    public AskColumn(String id, int titleResId) {
        super(id, titleResId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.ask_header)});
        TableColumn.applyDefaultLayout(this);
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new AskColumn("p.ask", columnId));
    }

    @Override
    public CellHolder createCellHolder(View view) {
        // The holder takes the column's key and weight, so each cell is tied to this column.
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public void updateTextAndColor(ColumnModelBase data, int color) {
                TextView view = getTextView();
                // Pips are computed from the cell text and set on the text view before the base
                // update applies text and color.
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(data), view, getCellText(data));
                super.updateTextAndColor(data, color);
            }

            @Override
            public String getDisplayText(PositionRecord position) {
                // Text comes from the outer column's getDisplayValue, and the same string becomes
                // the content description under the "ASK_COLUMN" tag.
                String string = AskColumn.this.getDisplayValue(position);
                BaseUIUtil.setContentDescriptionByMode(view, string, "ASK_COLUMN");
                return string;
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // The position's category string serves as this column's value.
        return pos.getCategory();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.ASK};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.askPrice();
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new AskColumn("pp.ask", pairColumnId));
    }
}
