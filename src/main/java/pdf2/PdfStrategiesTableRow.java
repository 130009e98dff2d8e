/*
 * Holds one strategy row for a PDF strategies table, copying the display values of a StrategyEntry
 * as strings and carrying the hidden flag and expander over from a previous row with the same key.
 * Its key serves as the row's identity for selection and size, and keys its lazily cached
 * RowState.
 */
package pdf2;

import atws.shared.ui.table.BitmapItem;

import model2.ColumnModelBase;

import strategydata.RowKind;
import strategydata.StrategyEntry;
import strategydata.StrategyField;

import tablerow.RowState;

import text.StringUtils;

public class PdfStrategiesTableRow extends ColumnModelBase {
    public final String name;
    public final String key;
    public final String minValue;
    public final String maxValue;
    public final String category;
    public final String strategy;
    public final String type;
    public final String price;
    public final String expectedProfit;
    public final String sharpeRatio;
    public RowState cachedNode = null;

    /**
     * prev may be null; state carries over only when its key equals this entry's, e.g. a rebuilt
     * row for key A copies A's hidden flag and expander, while a prev with key B leaves the
     * defaults.
     */
    public PdfStrategiesTableRow(StrategyEntry curr, PdfStrategiesTableRow prev) {
        key = curr.getKey();
        name = curr.getValue(StrategyField.NAME);
        minValue = replaceInfinity(curr.getValue(StrategyField.MIN_VALUE));
        maxValue = replaceInfinity(curr.getValue(StrategyField.MAX_VALUE));
        category = curr.getValue(StrategyField.CATEGORY);
        strategy = curr.getValue(StrategyField.STRATEGY);
        type = curr.getValue(StrategyField.TYPE);
        price = curr.getValue(StrategyField.PRICE);
        expectedProfit = curr.getValue(StrategyField.EXPECTED_PROFIT);
        sharpeRatio = curr.getValue(StrategyField.SHARPE_RATIO);
        // keep the state of the previous row with the same key
        if (prev != null && StringUtils.areEqual(key, prev.getKey())) {
            // The previous filter becomes this row's hidden flag and the previous expander item is
            // reused, so an expanded row stays expanded after the rebuild.
            setHidden(prev.getFilter());
            setExpander((BitmapItem) prev.getExpander());
        }
    }

    /**
     * Shows "inf" as the infinity sign.
     */
    public static String replaceInfinity(String s) {
        // Replaces every occurrence, so "-inf" becomes "-∞"; s must not be null, or the call
        // throws NullPointerException.
        return s.replace("inf","\u221E");
    }


    @Override
    public Object getMaxSize() {
        return key;
    }

    @Override
    public String selectNext() {
        return key.toString();
    }

    /** The chart of the row's expansion (a BitmapItem), kept as the row's expander. */
    public Object getExtData() {
        return getExpander();
    }

    @Override
    public RowState getState() {
        // Created on first request and cached, so every later call returns the same RowState for
        // this row.
        if (cachedNode == null) {
            cachedNode = new RowState(key, RowKind.STRATEGY);
        }
        return cachedNode;
    }

    public String getCategory() {
        return category;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getMinValue() {
        return minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public String getType() {
        return type;
    }

    public String getStrategy() {
        return strategy;
    }

    /** The P&L range shown in the row: from the strategy's minimum to its maximum value. */
    public String getPnlFrom() {
        return minValue;
    }

    public String getPnlTo() {
        return maxValue;
    }

    public String getPrice() {
        return price;
    }

    public String getExpectedProfit() {
        return expectedProfit;
    }

    public String getSharpeRatio() {
        return sharpeRatio;
    }

    @Override
    public String toString() {
        return "PdfStrategiesTableRow[" + "name=" + this.name + ", key=" + this.key + "; expanded=" + this.getFilter() + "]";
    }
}
