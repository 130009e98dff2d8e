/*
 * Holder for a symbol view and an exchange view, found by id upward from the row view; either may
 * be missing, and then its setters do nothing.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import resources.ViewIds;

public abstract class SymbolExchangeHolder extends CellHolder {
    public final TextView exchangeView;
    public final TextView symbolView;
    public float textSize;

    public SymbolExchangeHolder(View view) {
        this(view, ViewIds.symbol, ViewIds.exchange);
    }

    public SymbolExchangeHolder(View view, int symIdLocal, int excIdLocal) {
        super(view);
        // The null checks below allow row layouts that have no symbol view.
        symbolView = (TextView)BaseUIUtil.findViewUpwards(view, symIdLocal);
        if (symbolView != null) {
            BaseUIUtil.setContentDescriptionByMode(symbolView, null, "SYMBOL");
            // Records the symbol's starting text size, which stays 0 without a symbol view, and
            // registers the view for adjustable text sizing.
            textSize = symbolView.getTextSize();
            AdjustableTextView.setAdjustableTextParams(view, textSize, symbolView);
        }

        exchangeView = (TextView)BaseUIUtil.findViewUpwards(view, excIdLocal);
        if (exchangeView != null) {
            BaseUIUtil.setContentDescriptionByMode(exchangeView, null, "EXCHANGE");
            AdjustableTextView.setAdjustableTextParams(view, exchangeView.getTextSize(), exchangeView);
        }
    }

    public void setExchangeText(CharSequence exc) {
        if (exchangeView != null)
            exchangeView.setText(exc);
    }

    public void setExchangeVisibility(int visibility) {
        if (exchangeView != null)
            exchangeView.setVisibility(visibility);
    }

    public void setSymbolText(CharSequence sym) {
        if (symbolView != null)
            symbolView.setText(BaseUIUtil.wrapBidi(sym));
    }

    public void setSymbolTextColor(int color) {
        if (symbolView != null)
            symbolView.setTextColor(color);
    }

    public TextView getSymbolView() {
        return symbolView;
    }
}
