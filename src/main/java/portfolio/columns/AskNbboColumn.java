/*
 * Defines the ask NBBO column. Its cells use a link-style holder: formatValue supplies the
 * column's display value, and getDisplayText takes the base holder's text and sets it as a content
 * description tagged "ASK_NBBO_COLUMN". The column subscribes to two market-data fields. The
 * standalone factory applies the default layout, and the pair factory applies only the default
 * widths.
 */
package portfolio.columns;

import android.view.View;

import atws.shared.ui.table.AbstractLinkHolder;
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
 * Ask Nbbo Column in Portfolio tables.
 */
public class AskNbboColumn extends PortfolioColumn {
    /**
     * Both ids are read from the shared NBBO resources, so BidNbboColumn carries the same values.
     */
    public static final int columnId = ResourceStrings.getInteger(ColorIds.nbbo_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.nbbo_pair_column);

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new AskNbboColumn("p.ask.nbbo.ec", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new AskNbboColumn("pp.ask.nbbo.ec", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.ask_nbbo_title);
    }

    @Override
    public CellHolder createCellHolder(View view) {
        // The text comes from AbstractLinkHolder via super.getDisplayText. This subclass only
        // provides the value through formatValue and adds the description.
        return new AbstractLinkHolder(view, getKey(), getWeight()) {
            @Override
            public String getDisplayText(PositionRecord position) {
                String string = super.getDisplayText(position);
                BaseUIUtil.setContentDescriptionByMode(view, string, "ASK_NBBO_COLUMN");
                return string;
            }

            @Override
            public String formatValue(PositionRecord position) {
                // Delegates to the outer column so the link cell formats the same value the column
                // reports.
                return AskNbboColumn.this.getDisplayValue(position);
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // The position's CUSIP serves as this column's value.
        return pos.getCusip();
    }

    @Override
    public Integer[] getFieldIds() {
        // Requests the ask NBBO field together with the NBBO field. The ask NBBO field comes
        // first.
        return new Integer[]{MarketDataField.ASK_NBBO, MarketDataField.NBBO};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.askNbbo();
    }

    public AskNbboColumn(String id, int titleResId) {
        super(id, titleResId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.ask_nbbo_header)});
    }
}
