/*
 * Defines the ask price column of a quote table. Each cell's text comes from the row record's
 * askPrice, and that text also becomes the view's content description. A blank price becomes a
 * dash when report intents are supported for the view's context and the contract is on a primary
 * exchange. Two static factories build the column: the plain one with id q.ask, or the rp variant
 * with id rp.ask. Cells of the rp variant take their default color from DimenIds.ASK_RP_COLOR
 * rather than the renderer's base color. On each update, pips are applied before the base update
 * runs.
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

public class AskColumn extends RecordTextColumn2 {

    /**
     * Set only through the three-argument constructor: true for the rp.ask column from createRpAsk
     * and false for every other constructor path. Each cell's getDefaultColor reads it.
     */
    private boolean rpMode;

    public AskColumn(final int iWidth) {
        this("q.ask", iWidth);
    }

    public AskColumn(final String columnId, final int iWidth) {
        this(columnId, iWidth, false);
    }

    /**
     * Builds the standard q.ask column at the default width, with the default layout and a double
     * comparator so filtering compares values numerically.
     */
    public static TableColumn createAsk() {
        return TableColumn.applyDefaultLayoutWithFilter(new AskColumn(defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    /**
     * Unlike createAsk, this does not go through applyDefaultLayoutWithFilter; it sets the width
     * bounds and the filter comparator directly on the column.
     */
    public static TableColumn createRpAsk() {
        TableColumn rpColumn = new AskColumn("rp.ask", defaultWidth, true);
        rpColumn.setMaxWidth(ViewIds.RP_ID);
        rpColumn.setMinWidth(LayoutIds.RP_MIN_WIDTH);
        rpColumn.setFilter2(ValueComparator.DOUBLE_COMPARATOR);
        return rpColumn;
    }

    public AskColumn(final String columnId, final int iWidth, boolean rpMode) {
        // Weight is fixed at 5, and the header gets a single-entry array holding the localized ask
        // title.
        super(columnId, iWidth, 5, ViewIds.COLUMN_HEADER, new String[]{ResourceStrings.getString(StringIds.ASK_TITLE)});
        this.rpMode = rpMode;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.ASK};
    }

    @Override
    public String formatValue(final OrderEntryBase oeb) {
        // The cast is unchecked, so a row that is not a Record throws ClassCastException here.
        return ((Record) oeb).askPrice();
    }

    @Override
    public ColumnCell createViewHolder(final View v) {
        int id = getViewId();
        // A zero or negative view id is replaced by ViewIds.ASK_FALLBACK_ID before the renderer is
        // built.
        if (id <= 0) {
            id = ViewIds.ASK_FALLBACK_ID;
        }
        return new TextCellRenderer(v, id, getWeight()) {

            @Override
            public String getCellText(final OrderEntryBase oeb) {
                final String ret = formatValue(oeb);
                // The content description takes the raw price, so a row shown as a dash still has
                // a blank description.
                BaseUIUtil.setContentDescriptionByMode(v, ret, "ASK_COLUMN");
                ConidExchange contractSpec = oeb.getContractSpec();
                // an empty price on a primary exchange is shown as a dash
                if (StringUtils.isBlank(ret) && NavigationHub.getReportIntents().isSupported(v.getContext())) {
                    if (contractSpec != null && contractSpec.isPrimaryExchange()) {
                        return " - ";
                    }
                }
                return ret;
            }

            @Override
            public int getDefaultColor(ColumnModelBase item) {
                // For rp columns the color is looked up from the text view itself; other columns
                // keep the renderer's own default.
                if (rpMode) {
                    return BaseUIUtil.getColorFromView(getTextView(), DimenIds.ASK_RP_COLOR);
                }
                return super.getDefaultColor(item);
            }

            @Override
            public void updateCell(ColumnModelBase row, int pos) {
                // Pips are set before super.updateCell here. OpenColumn and AvgPriceColumn set them
                // after it.
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(row), getTextView(), getCellText(row));
                super.updateCell(row, pos);
            }
        };
    }
}
