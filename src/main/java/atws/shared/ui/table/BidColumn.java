/*
 * Defines the bid price column, paired with the ask column. Cell text comes from the row record's
 * bidPrice and is also set as the content description. A blank price becomes a dash when report
 * intents are supported for the view's context and the contract is on a primary exchange. Two
 * static factories build the column: the plain one with id q.bid, or the rp variant with id
 * rp.bid. The rp variant colors its cells from DimenIds.BID_RP_COLOR. Cell updates apply pips
 * before the base update.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import model2.ColumnModelBase;

import app.contracts.ConidExchange;

import app.navigation.NavigationHub;

import resources.ColorIds;
import resources.DimenIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.sort.ValueComparator;

import text.StringUtils;

public class BidColumn extends RecordTextColumn2 {

    /**
     * Set only by the three-argument constructor: true for rp.bid from createRpBid and false on
     * every other path. Read by getDefaultColor in each cell.
     */
    private boolean rpMode;

    public BidColumn(final int iWidth) {
        this("q.bid", iWidth);
    }

    public BidColumn(final String columnId, final int iWidth) {
        this(columnId, iWidth, false);
    }

    public static TableColumn createBid() {
        // Standard q.bid column at the default width, with the default layout and numeric
        // comparison for filters.
        return TableColumn.applyDefaultLayoutWithFilter(new BidColumn(defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    public static TableColumn createRpBid() {
        // Bypasses applyDefaultLayoutWithFilter and sets the width bounds and the comparator by
        // hand.
        TableColumn rpColumn = new BidColumn("rp.bid", defaultWidth, true);
        rpColumn.setMaxWidth(ViewIds.RP_ID);
        rpColumn.setMinWidth(LayoutIds.RP_MIN_WIDTH);
        rpColumn.setFilter2(ValueComparator.DOUBLE_COMPARATOR);
        return rpColumn;
    }

    public BidColumn(final String columnId, final int iWidth, boolean rpMode) {
        // Unlike the ask column, the header view id here is ViewIds.BID_HEADER rather than
        // COLUMN_HEADER.
        super(columnId, iWidth, 5, ViewIds.BID_HEADER, new String[]{ResourceStrings.getString(StringIds.BID_TITLE)});
        this.rpMode = rpMode;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.BID};
    }

    @Override
    public String formatValue(OrderEntryBase oeb) {
        // Unchecked cast; rows that are not Records throw ClassCastException.
        return ((Record) oeb).bidPrice();
    }

    @Override
    public ColumnCell createViewHolder(final View v) {
        int id = getViewId();
        // A zero or negative view id is swapped for ViewIds.BID_FALLBACK_ID before the renderer is
        // created.
        if (id <= 0) id = ViewIds.BID_FALLBACK_ID;
        return new TextCellRenderer(v, id, getWeight()) {
            @Override
            public String getCellText(OrderEntryBase oeb) {
                final String ret = formatValue(oeb);
                // The description is taken from the raw price before the dash substitution, so a
                // dashed cell has a blank description.
                BaseUIUtil.setContentDescriptionByMode(v, ret, "BID_COLUMN");
                ConidExchange contractSpec = oeb.getContractSpec();
                // an empty price on a primary exchange is shown as a dash
                if (StringUtils.isBlank(ret) && NavigationHub.getReportIntents().isSupported(v.getContext())) {
                    // Both conditions must hold: a non-null contract spec that reports a primary
                    // exchange. Otherwise the blank text is returned as it is.
                    if (contractSpec != null && contractSpec.isPrimaryExchange()) {
                        return " - ";
                    }
                }
                return ret;
            }

            @Override
            public int getDefaultColor(ColumnModelBase item) {
                // rp columns read their color from the text view; all other columns defer to the
                // base renderer.
                if (rpMode) {
                    return BaseUIUtil.getColorFromView(getTextView(), DimenIds.BID_RP_COLOR);
                }
                return super.getDefaultColor(item);
            }

            @Override
            public void updateCell(ColumnModelBase row, int position) {
                // Pips are set before super.updateCell, the same order AskColumn uses.
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(row), getTextView(), getCellText(row));
                super.updateCell(row, position);
            }
        };
    }
}
