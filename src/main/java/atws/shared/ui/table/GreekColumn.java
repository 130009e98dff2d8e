/*
 * Table columns that each show one Greek value (delta, gamma, theta or vega) of a row. Each
 * subclass supplies its market data field id and reads its preformatted string from the row, which
 * it casts to Record. The shared renderer returns that string as the cell text and sets it as the
 * cell's content description. forType builds a ready column for an enum value, with default widths
 * and a double comparator applied.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import app.marketdata.MarketDataField;

import resources.StringIds;
import resources.ViewIds;

import app.resources2.ResourceStrings;

import sorting.Comparators;

public abstract class GreekColumn extends BaseColumn {
    /**
     * Read once, when the class loads, from a resource integer; all Greek columns share it.
     */
    public static final int columnWidth = ResourceStrings.getInteger(resources.ColorIds.greekColumnWidth);

    /**
     * Holds text[0], the display string, not the constructor's label argument; getText returns it
     * as the header text.
     */
    public String label;

    /**
     * label is the key passed to BaseColumn with the shared width, 5 and the Greek cell view id.
     * text needs at least one element, or text[0] throws ArrayIndexOutOfBoundsException.
     */
    public GreekColumn(String label, String... text) {
        super(label, columnWidth, 5, ViewIds.greekColumnCell, text);
        this.label = text[0];
    }

    @Override
    public CellHolder createViewHolder(View v) {
        final int height = getViewId();
        // The column's view id and weight are passed to the renderer.
        return new TextCellRenderer(v, height, getWeight()) {
            @Override
            public String getCellText(OrderEntryBase rec) {
                // The content description is reset every time the cell text is computed, so it
                // follows the displayed value.
                String value = formatValue(rec);
                BaseUIUtil.setContentDescriptionByMode(v, value, "GREEK_COLUMN");

                return value;
            }
        };
    }

    @Override
    public String getText() {
        return label;
    }

    /**
     * Every enum value has a case, so a valid type never yields null; a null type makes the switch
     * throw NullPointerException.
     */
    public static TableColumn forType(GreekColumnType type) {
        TableColumn result = null;
        switch (type) {
            case DELTA:
                result = TableColumn.applyDefaultWidthsWithFilter(new DeltaColumn(), Comparators.DOUBLE_COMPARATOR);
                break;

            case THETA:
                result = TableColumn.applyDefaultWidthsWithFilter(new ThetaColumn(), Comparators.DOUBLE_COMPARATOR);
                break;

            case GAMMA:
                result = TableColumn.applyDefaultWidthsWithFilter(new GammaColumn(), Comparators.DOUBLE_COMPARATOR);
                break;

            case VEGA:
                result = TableColumn.applyDefaultWidthsWithFilter(new VegaColumn(), Comparators.DOUBLE_COMPARATOR);
                break;
        }

        return result;
    }

    public enum GreekColumnType {
        DELTA,
        GAMMA,
        THETA,
        VEGA
    }

    public static class DeltaColumn extends GreekColumn {
        public DeltaColumn() {
            super("q.delta", ResourceStrings.getString(StringIds.delta));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketDataField.DELTA};
        }

        @Override
        public String formatValue(OrderEntryBase rec) {
            // The cast requires each row given to a Greek column to be a Record; any other row
            // throws ClassCastException. The other three columns follow the same pattern.
            return ((Record) rec).delta();
        }
    }

    public static class ThetaColumn extends GreekColumn {
        public ThetaColumn() {
            super("q.theta", ResourceStrings.getString(StringIds.theta));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketDataField.THETA};
        }

        @Override
        public String formatValue(OrderEntryBase rec) {
            return ((Record) rec).theta();
        }
    }

    public static class GammaColumn extends GreekColumn {
        public GammaColumn() {
            super("q.gamma", ResourceStrings.getString(StringIds.gamma));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketDataField.GAMMA};
        }

        @Override
        public String formatValue(OrderEntryBase rec) {
            return ((Record) rec).gamma();
        }
    }

    public static class VegaColumn extends GreekColumn {
        public VegaColumn() {
            super("q.vega", ResourceStrings.getString(StringIds.vega));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketDataField.VEGA};
        }

        @Override
        public String formatValue(OrderEntryBase rec) {
            return ((Record) rec).vega();
        }
    }
}
