/*
 * Defines the unrealized P&L cell, bound to the fixed unrealized_pnl view with an empty header and
 * a companion extra view. Both views are shown only when the record has unrealized P&L and a
 * usable value, and they are hidden for getSize() rows. The text is colored by market and value,
 * and automatic scaling and color codes are switched off.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import app.marketdata.MarketDataField;

import control.OrderEntryBase;
import control.Record;

import h5.ViewIds;

import text.StringUtils;

import model2.ColumnModelBase;
import model2.ModelItemBase;

/* 
 * @Decription UnrealizedPnl column
 * @see : BaseColumn
 */
public class UnrealizedPnlColumn extends BaseColumn {

    public UnrealizedPnlColumn() {
        super(Integer.MAX_VALUE, 1, ViewIds.unrealized_pnl, new String[]{""});
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_47};
    }

    @Override
    public CellHolder createCellHolder(final View convertView) {
        // Looked up once per holder; the shown code always sets its visibility together with the
        // text view's.
        final View extraView = convertView.findViewById(ViewIds.unrealized_pnl_extra);
        return new TextCellRenderer(convertView, ViewIds.unrealized_pnl, getGravity()) {
            @Override
            public String getCellText(OrderEntryBase row) {
                String value = ((Record) row).unrealizedPnl();
                // The content description goes on the unrealized_pnl view, not on the whole cell.
                BaseUIUtil.setContentDescriptionByMode(convertView.findViewById(ViewIds.unrealized_pnl), value, "UNRLZ_PNL");
                row.getContractSpec();
                Record record = (Record) row;
                // Both views are shown only when all three checks pass. For example, an empty
                // value, a value starting with e:, or a record without unrealized P&L hides them.
                int visibility = record.hasUnrealizedPnl() && StringUtils.isNotEmpty(value) && !value.startsWith("e:") ? View.VISIBLE : View.GONE;
                getTextView().setVisibility(visibility);
                extraView.setVisibility(visibility);
                setBoldStyle(record);
                return value;
            }

            @Override
            public void bind(ColumnModelBase row) {
                // getSize() rows skip super.bind, so no text is set for them; both views are only
                // hidden.
                if (row.getSize()) {
                    getTextView().setVisibility(View.GONE);
                    extraView.setVisibility(View.GONE);
                } else {
                    super.bind(row);
                }
            }

            // No change or background coloring, and isHighlighted accepts every row.
            @Override
            public boolean isAutoScaled() {
                return false;
            }

            @Override
            public boolean usesColorCodes() {
                return false;
            }

            @Override
            public boolean isHighlighted(ModelItemBase row) {
                return true;
            }

            @Override
            public int getDefaultColor(ColumnModelBase row) {
                // A null record passes a null market; the color also depends on the cell text.
                OrderEntryBase record = BaseColumn.recordOf(row);
                return BaseUIUtil.getColorForTypeOf(record == null ? null : record.getMarket(),
                        getCellText(row), getContext2());
            }
        };
    }
}
