package atws.activity.contractdetails4;

import android.view.View;

/**
 * The price panel's host: shows and hides the panel's highlighters (the market data expander's and
 * the page configuration menu's).
 */
public interface PricePanelListener {
    void showHighlighter(View highlighter);

    void dismissHighlighter(View highlighter);
}
