/*
 * Base for the option chain's greek columns, with one subclass each for delta, theta, gamma and
 * vega. Each subclass names its market data field and supplies getGreekValue. The shared cell
 * holder shows that value as the cell's single line of text, in the normal text color, and uses it
 * as the accessibility description. createForType maps a GreekColumnType to a subclass with the
 * default table layout applied, and create then sets the minimum width of the option chain text
 * cell.
 */
package app.optionchain;

import android.view.Gravity;
import android.view.View;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.GreekColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import text.StringUtils;

import app.marketdata.MarketDataField;
import app.combo.ui.IndexMapper;
import app.combo.ui.OptionChainHelper;

public abstract class GreekColumn2 extends OptionChainColumn {
    public static final int sideColumnWeight = ResourceStrings.getInteger(R.integer.side_column_weight);

    public GreekColumn2(String bundleName, int weight, int hAlign, int hPadding, String... headers) {
        super(bundleName, weight, hAlign, hPadding, headers);
        // Every greek column runs configure here, so no subclass needs to call it.
        configure();
    }

    public static TableColumn create(GreekColumn.GreekColumnType type) {
        TableColumn res = createForType(type, sideColumnWeight);
        res.setMinWidth(R.layout.option_chain_text_cell);
        return res;
    }

    /**
     * Returns null for any GreekColumnType other than the four cases below; each column it builds
     * goes through applyDefaultLayout before it is returned.
     */
    public static TableColumn createForType(GreekColumn.GreekColumnType type, int weight) {
        switch (type) {
            case DELTA:
                return TableColumn.applyDefaultLayout(new DeltaColumn(weight));
            case THETA:
                return TableColumn.applyDefaultLayout(new ThetaColumn(weight));
            case GAMMA:
                return TableColumn.applyDefaultLayout(new GammaColumn(weight));
            case VEGA:
                return TableColumn.applyDefaultLayout(new VegaColumn(weight));
            default:
                return null;
        }
    }

    /**
     * Returns the greek text for the call half when isCall is true and for the put half otherwise;
     * null is allowed and passes through StringUtils.notNull before display.
     */
    public abstract String getGreekValue(OptionChainRow row, boolean isCall);

    @Override
    public ColumnCell createHolder(View view, final boolean isCall, final IndexMapper indexMapper) {
        return new OptionChainCell(view, isCall, indexMapper) {
            @Override
            public void bindRow(OptionChainRow row, int textColor, int offColorNonHighlighted) {
                // The GreekColumn2.this call lets the anonymous cell reach the subclass's
                // getGreekValue.
                String value = StringUtils.notNull(GreekColumn2.this.getGreekValue(row, isCall));

                BaseUIUtil.setContentDescriptionByMode(view, value, "OPTION_CHAIN_GREEK_COLUMN");
                primaryText.setText(value);
                // Unlike the price columns, greek values never take a buy or sell highlight.
                primaryText.setTextColor(textColor);
                OptionChainHelper.setRowBackground(row, isCall, view, indexMapper);
            }
        };
    }

    public static class DeltaColumn extends GreekColumn2 {
        public DeltaColumn(int weight) {
            super("oc.delta", weight, Gravity.END, 0, ResourceStrings.getString(R.string.DELTA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{
                    MarketDataField.DELTA
            };
        }

        @Override
        public String getGreekValue(OptionChainRow row, boolean isCall) {
            // getDelta's result is converted to a String here; a null delta stays null rather than
            // becoming the text "null".
            return java.util.Objects.toString(row.getDelta(isCall), null);
        }
    }

    public static class ThetaColumn extends GreekColumn2 {
        public ThetaColumn(int weight) {
            super("oc.theta", weight, Gravity.END, 0, ResourceStrings.getString(R.string.THETA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{
                    MarketDataField.THETA
            };
        }

        @Override
        public String getGreekValue(OptionChainRow row, boolean isCall) {
            return row.getTheta(isCall);
        }
    }

    public static class GammaColumn extends GreekColumn2 {
        public GammaColumn(int weight) {
            super("oc.gamma", weight, Gravity.END, 0, ResourceStrings.getString(R.string.GAMMA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{
                    MarketDataField.GAMMA
            };
        }

        @Override
        public String getGreekValue(OptionChainRow row, boolean isCall) {
            return row.getGamma(isCall);
        }
    }

    public static class VegaColumn extends GreekColumn2 {
        public VegaColumn(int weight) {
            super("oc.vega", weight, Gravity.END, 0, ResourceStrings.getString(R.string.VEGA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{
                    MarketDataField.VEGA
            };
        }

        @Override
        public String getGreekValue(OptionChainRow row, boolean isCall) {
            return row.getVega(isCall);
        }
    }
}
