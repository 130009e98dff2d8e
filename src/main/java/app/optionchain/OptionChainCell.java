package app.optionchain;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.ui.table.ColumnCell;

import app.combo.ui.IndexMapper;

import model2.ColumnModelBase;

import text.PerfTracer;
import text.StringUtils;

/**
 * A cell of an option chain column on the call or the put side of a row: a primary and a secondary
 * line (text1, text2 of the cell layout) that subclasses fill in bindRow. The colors come from the
 * theme through the index mapper. While OptionChainDebug is enabled, making and binding cells is timed.
 */
public abstract class OptionChainCell extends ColumnCell {
    public static final PerfTracer createTracer = new PerfTracer();
    public static final PerfTracer updateTracer = new PerfTracer();

    public final boolean isCall;
    public final IndexMapper indexMapper;
    /** False for the strike cell in the middle, which belongs to both sides. */
    public final boolean sided;
    public final TextView primaryText;
    public final TextView secondaryText;
    public final int defaultColor;
    public final int buyColor;
    public final int sellColor;

    public OptionChainCell(View view, boolean isCall, IndexMapper indexMapper) {
        this(view, isCall, indexMapper, true);
    }

    public OptionChainCell(View view, boolean isCall, IndexMapper indexMapper, boolean sided) {
        super(view);
        if (OptionChainDebug.enabled) {
            createTracer.start();
        }
        this.isCall = isCall;
        this.indexMapper = indexMapper;
        this.sided = sided;
        primaryText = (TextView) view.findViewById(R.id.text1);
        secondaryText = (TextView) view.findViewById(R.id.text2);
        defaultColor = indexMapper.map(R.attr.secondary_text);
        buyColor = indexMapper.map(R.attr.buy_blue_5);
        sellColor = indexMapper.map(R.attr.common_red_5);
        if (OptionChainDebug.enabled) {
            createTracer.stop();
        }
    }

    /**
     * Fills the cell from the row: textColor for the main values, offColorNonHighlighted for the
     * secondary ones that no selected side highlights.
     */
    public abstract void bindRow(OptionChainRow row, int textColor, int offColorNonHighlighted);

    /** The text shown for a value of the row; empty when there is none. */
    public String formatValue(String value) {
        return StringUtils.notNull(value);
    }

    /** A tap on the cell's row asks for that row's quote; cells that trade from the chain do it. */
    public void onRowQuoteRequest(ListView list, int position, boolean isCall) {
    }

    @Override
    public void bind(ColumnModelBase data) {
        if (!(data instanceof OptionChainRow)) {
            return;
        }
        if (OptionChainDebug.enabled) {
            updateTracer.start();
        }
        bindRow((OptionChainRow) data, indexMapper.map(R.attr.primary_text), defaultColor);
        if (OptionChainDebug.enabled) {
            updateTracer.stop();
        }
    }
}
