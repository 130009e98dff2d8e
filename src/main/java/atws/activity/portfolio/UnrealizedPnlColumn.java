/*
 * Table column for a position's unrealized profit and loss. Two factories build the portfolio and
 * partition variants, which differ in id and width and each use a double comparator. Cells read
 * the value from the position or its record and color it with a custom color or by the value's
 * sign.
 */
package atws.activity.portfolio;

import android.view.View;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ResourceIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.marketdata.MarketDataField;

import model.RowItem;

import pnl.PnlColumn;
import portfolio.PositionRecord;

import app.resources2.ResourceStrings;

import app.sort.ValueComparator;

public class UnrealizedPnlColumn extends TableColumn implements ResourceIdsProvider {

    /**
     * Both widths are read from resources once, when the class loads.
     */
    public static final int upnlWidth = ResourceStrings.getInteger(R.integer.portfolio_upnl_width_port);
    public static final int partitionUpnlWidth = ResourceStrings.getInteger(R.integer.partition_portfolio_upnl_width_port);

    public UnrealizedPnlColumn(String uniqueId, int width) {
        super(uniqueId, width, 5, R.id.COLUMN_6, new String[]{ResourceStrings.getString(R.string.UNRLEALIZED_P_L)});
    }

    public static TableColumn createUnrealizedPnlColumn() {
        return TableColumn.applyDefaultWidthsWithFilter(new UnrealizedPnlColumn("p.unr.pnl", upnlWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    public static TableColumn createPartitionUnrealizedPnlColumn() {
        return TableColumn.applyDefaultLayoutWithFilter(new UnrealizedPnlColumn("pp.unr.pnl", partitionUpnlWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public String getText() {
        return ResourceStrings.getString(R.string.UNRLZ);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.UNREALIZED_PNL};
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.UNRLEALIZED_P_L);
    }

    /**
     * The resource ids are the same single market-data field that the column displays.
     */
    @Override
    public Integer[] getResourceIds() {
        return getFieldIds();
    }


    @Override
    public ColumnCell createViewHolder(View holderView) {
        // Both color methods use the custom color unless getCustomColor returns Integer.MAX_VALUE;
        // in that case text falls back to the default color and the value to its sign color.
        return new PnlColumn.CellHolder(holderView, getCellContext(), getWeight()) {

            @Override
            public int getTextColor(RowItem row, int defaultTextColor) {
                final int clr = getCustomColor(row);
                if (clr != Integer.MAX_VALUE) {
                    return clr;
                }
                return super.getTextColor(row, defaultTextColor);
            }

            @Override
            public String getPositionText(PositionRecord position) {
                // A position backed by a record shows the record's value, or an empty string when
                // the record is null; otherwise it shows the position's own unrealized P&L.
                if (position.hasRecord()) {
                    final Record record = position.getRecord();
                    return record != null ? record.unrealizedPnl() : "";
                }

                return position.getUnrealizedPnl();
            }

            @Override
            public int getValueColor(RowItem row) {
                final int clr = getCustomColor(row);
                if (clr != Integer.MAX_VALUE) {
                    return clr;
                }
                return BaseUIUtil.getSignColor(getValue(row), getDefaultColor());
            }
        };
    }
}
