package ids;

import atws.app.R;

/**
 * String ids of the price editor.
 */
public final class StringIds {

    public static final int algo_market_label = R.string.algo_market_label;
    public static final int price_hint = R.string.price_hint;

    private StringIds() {
    }
}
