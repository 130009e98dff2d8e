/*
 * Defines the total-benefits column with pip-decorated cells. Before the base class writes a
 * cell's text and color, the holder sets pips from the cell text, and it tags the view with
 * "TOTAL_BENEFITS_COLUMN". Values come from the position's format or the record's total benefits.
 * The column subscribes to the total-benefits field.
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
 * "Total Benefits" Column.
 */
public class TotalBenefitsColumn extends PortfolioColumn {

    /**
     * Both ids are read from the ask-column resources, so they equal AskColumn's columnId and
     * pairColumnId.
     */
    public static final int columnId = ResourceStrings.getInteger(ColorIds.ask_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.ask_pair_column);

    /**
     * This constructor applies the default layout itself, as AskColumn's does, so the pair
     * factory's instance gets the default layout plus the default widths.
     */
    public TotalBenefitsColumn(String id, int titleResId) {
        super(id, titleResId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.total_benefits_header)});
        TableColumn.applyDefaultLayout(this);
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new TotalBenefitsColumn("p.total.bfts", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new TotalBenefitsColumn("pp.total.bfts", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.total_benefits_title);
    }

    @Override
    public CellHolder createCellHolder(View view) {
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public void updateTextAndColor(ColumnModelBase data, int color) {
                TextView view = getTextView();
                // Pips are set on the text view from the cell text before the base class applies
                // text and color.
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(data), view, getCellText(data));
                super.updateTextAndColor(data, color);
            }

            @Override
            public String getDisplayText(PositionRecord position) {
                // Uses the outer column's display value for both the text and the content
                // description.
                String string = TotalBenefitsColumn.this.getDisplayValue(position);
                BaseUIUtil.setContentDescriptionByMode(view, string, "TOTAL_BENEFITS_COLUMN");
                return string;
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // The position's format string serves as this column's value.
        return pos.getFormat();
    }

    @Override
    public Integer[] getFieldIds() {
        // Only the total-benefits field is requested.
        return new Integer[]{MarketDataField.TOTAL_BENEFITS};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getTotalBenefits();
    }
}
