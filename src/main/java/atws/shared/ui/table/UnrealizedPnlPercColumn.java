/*
 * Defines a sortable table column that shows a record's unrealized P&L percent from market data
 * field FIELD_57, ordered with the double comparator. The width depends on the table kind, and
 * cells read their value through RecordValueColumn's extractValue hook, which returns formatValue.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import app.marketdata.MarketDataField;

import control.OrderEntryBase;
import control.Record;

import h5.ColorIds;
import h5.StringIds;
import h5.ViewIds;

import app.sort.ValueComparator;

import app.resources2.ResourceStrings;

/*
 * @description UnrealizedPnlPercColumn
 * @see BaseColumn
 */
public class UnrealizedPnlPercColumn extends BaseColumn {
    public static final int WIDTH = ResourceStrings.getDimension(ColorIds.unrealized_pnl_perc_width);
    /**
     * Chosen when isRemoteTable is false; createColumn passes true, so that path uses WIDTH.
     */
    public static final int WIDTH_ALT = ResourceStrings.getDimension(ColorIds.unrealized_pnl_perc_width_alt);

    public UnrealizedPnlPercColumn(boolean isRemoteTable) {
        // The view id given here is unrealized_pnl_perc_text.
        super("q.urlzd.pnl.perc", isRemoteTable ? WIDTH : WIDTH_ALT, 5, ViewIds.unrealized_pnl_perc_text, new String[]{ResourceStrings.getString(StringIds.unrealized_pnl_perc)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayoutWithFilter(new UnrealizedPnlPercColumn(true), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_57};
    }

    @Override
    public String formatValue(OrderEntryBase row) {
        return ((Record) row).unrealizedPnlPercent();
    }

    @Override
    public String getDescription() {
        return ResourceStrings.getString(StringIds.unrealized_pnl_perc_description);
    }

    @Override
    public CellHolder createCellHolder(final View convertView) {
        int idNormal = getViewId();
        // Falls back to unrealized_pnl_perc when getViewId() is not positive.
        if (idNormal <= 0) {
            idNormal = ViewIds.unrealized_pnl_perc;
        }
        return new RecordValueColumn(convertView, idNormal, getGravity()) {
            @Override
            public String getCellText(OrderEntryBase row) {
                String value = super.getCellText(row);
                // The content description always goes to the unrealized_pnl_perc view, even when
                // idNormal is the unrealized_pnl_perc_text id from getViewId().
                BaseUIUtil.setContentDescriptionByMode(convertView.findViewById(ViewIds.unrealized_pnl_perc), value, "UNREALIZED_PNL_PERC_COLUMN");
                return value;
            }

            @Override
            public String extractValue(Record row) {
                // formatValue casts to Record, and this hook already receives a Record, so the
                // cast cannot fail on this path.
                return UnrealizedPnlPercColumn.this.formatValue(row);
            }
        };
    }

}
