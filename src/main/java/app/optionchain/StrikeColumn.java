/*
 * Defines the option chain's center strike column, shared by the call and put halves. Each cell
 * shows the row's strike and colors its background from the sides selected on that row. The colors
 * are resolved through the IndexMapper once, when the holder is built.
 */
package app.optionchain;

import android.view.Gravity;
import android.view.View;

import allocation.AllocationStateStore;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.RecordTextColumn2;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import control.Side;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;
import app.combo.ui.IndexMapper;

public class StrikeColumn extends RecordTextColumn2 {
    public static final int strikeColumnWeight = ResourceStrings.getInteger(R.integer.strike_column_weight);

    public StrikeColumn(int weight) {
        // The header text is empty.
        super("oc.s", weight, Gravity.CENTER, 0, "");
    }

    public static TableColumn create() {
        TableColumn res = new StrikeColumn(strikeColumnWeight);
        res.setMinWidth(R.layout.option_chain_middle_cell);
        return res;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketDataField.LAST
        };
    }

    public ColumnCell createHolder(View view, final IndexMapper indexMapper) {
        // Resolved once per holder rather than on each bind; with the default createViewHolder
        // mapper, all three colors come out as 0.
        final int blueColor = indexMapper.map(R.attr.buy_blue_5);
        final int redColor = indexMapper.map(R.attr.common_red_5);
        final int purpleColor = indexMapper.map(R.attr.buy_sell_color);
        return new OptionChainCell(view, false, indexMapper, false) {
            @Override
            public void bindRow(OptionChainRow row, int textColor, int offColorNonHighlighted) {
                String value = row.getStrike();
                primaryText.setText(value);
                BaseUIUtil.setContentDescriptionByMode(view, value, "OPTION_CHAIN_MIDDLE_COLUMN");
                updateBackground(row, view);
            }

            // Both sides selected on this strike give the combined color
            public final void updateBackground(final OptionChainRow row, final View view) {
                AllocationStateStore counterSide = row.getSide(true);
                AllocationStateStore phantomSide = row.getSide(false);
                // sideBit gives 1 for BUY and 2 for SELL, and 0 for any other side.
                int counterSideMask = sideBit(counterSide.getSide());
                int phantomSideMask = sideBit(phantomSide.getSide());
                // ORs the call side (getSide(true)) with the put side (getSide(false)). A call BUY
                // and a put SELL give 1|2 = 3, which is purple. Two BUYs give 1, blue. Two SELLs
                // give 2, red. With no side selected the result is 0, transparent.
                int mask = counterSideMask | phantomSideMask;

                int color;
                switch (mask) {
                    case 1:
                        color = blueColor;
                        break;
                    case 2:
                        color = redColor;
                        break;
                    case 3:
                        color = purpleColor;
                        break;
                    default:
                        color = ResourceStrings.getColor(android.R.color.transparent);
                }
                view.setBackgroundColor(color);
            }

            public final int sideBit(Side side) {
                int bit = 0;
                if (side == Side.BUY) {
                    bit = 1;
                } else if (side == Side.SELL) {
                    bit = 2;
                }
                return bit;
            }
        };
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return createHolder(view, new IndexMapper() {
            @Override
            public int map(int stateColor) {
                return 0;
            }
        });
    }
}
