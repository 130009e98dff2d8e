/*
 * Holds the value TextView and two text colours for a symbol and exchange cell. The constructor
 * searches upward from the given view for the value view and reads the default and highlight text
 * colours from that view. It also styles the value view when one is found. getColorFor picks the
 * highlight colour only when extInfo marks a special symbol.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import model2.ModelItemBase;

import resources.DimenIds;
import resources.ViewIds;

public abstract class TextCellHolder extends SymbolExchangeHolder {

    public final int defaultColor;
    public final TextView value;
    public final int highlightColor;

    public TextCellHolder(View headerView) {
        // Uses the standard highlight, symbol_source and value ids and status 95.
        this(headerView, ViewIds.highlight, ViewIds.symbol_source, ViewIds.value, 95);
    }

    public TextCellHolder(View headerView, int status) {
        this(headerView, ViewIds.highlight, ViewIds.symbol_source, ViewIds.value, status);
    }

    public TextCellHolder(View headerView, int highlightColorId, int symbolSourceId, int valueId, int status) {
        super(headerView, highlightColorId, symbolSourceId);
        // Null when no view with valueId is found; styling is then skipped, and getValueView
        // returns null.
        value = (TextView) BaseUIUtil.findViewUpwards(headerView, valueId);
        defaultColor = BaseUIUtil.getColorFromView(headerView, DimenIds.default_text_color);
        highlightColor = BaseUIUtil.getColorFromView(headerView, DimenIds.highlight_text_color);
        if (value != null) {
            // Styles with the view's current text size, so the size from the layout is the
            // starting point.
            FixedWidthColumn.applyTextStyle(headerView, status, value.getTextSize(), value);
        }
    }

    public TextView getValueView() {
        return value;
    }

    public int getColorFor(String extInfo) {
        return ModelItemBase.isSpecialSymbol(extInfo) ? highlightColor : defaultColor;
    }

    public int getDefaultColor() {
        return defaultColor;
    }
}
