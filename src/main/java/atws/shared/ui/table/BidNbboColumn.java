/*
 * Defines a column showing the row record's NBBO bid price, drawn with the NBBO layout and with
 * filtering disabled. Cells are DisplayTextColumn renderers, which format the value from
 * formatValue. A tap opens a dialog showing the record's BBO exchanges next to the formatted
 * price.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class BidNbboColumn extends RecordTextColumn2 {

    public BidNbboColumn(int columnWidth) {
        // Weight 5 and the short NBBO bid title in the header; getTitle returns the long title.
        super("q.bid.nbbo.ec", columnWidth, 5, ViewIds.COLUMN_HEADER, new String[]{ResourceStrings.getString(StringIds.BID_NBBO_TITLE)});
    }

    public static TableColumn createBidNbboEc() {
        // A null comparator is passed, matching hasFilter returning false.
        return TableColumn.applyDefaultLayoutWithFilter(new BidNbboColumn(defaultWidth), null);
    }

    @Override
    public boolean hasFilter() {
        return false;
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.BID_NBBO_FULL_TITLE);
    }

    @Override
    public Integer[] getFieldIds() {
        // Requests the exchanges field together with the price; the click dialog shows the
        // record's bboExchanges string.
        return new Integer[]{MarketDataField.BID_NBBO, MarketDataField.NBBO_EXCHANGES};
    }

    @Override
    public String formatValue(OrderEntryBase oeb) {
        // Unchecked cast; every row must be a Record.
        return ((Record) oeb).bidNbbo();
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.NBBO_LAYOUT;
    }

    @Override
    public ColumnCell createViewHolder(final View v) {
        return new DisplayTextColumn(v, getViewId(), getWeight()) {

            @Override
            public String computeValue(OrderEntryBase item) {
                // DisplayTextColumn.getCellText calls this, formats the result and keeps it for
                // the click dialog.
                return formatValue(item);
            }

            @Override
            public String getCellText(OrderEntryBase oeb) {
                // The base call has already stored the exchanges string and the formatted text, so
                // the description uses the formatted value.
                String retVal = super.getCellText(oeb);
                BaseUIUtil.setContentDescriptionByMode(v, retVal, "BID_NBBO_COLUMN");
                return retVal;
            }
        };
    }
}
