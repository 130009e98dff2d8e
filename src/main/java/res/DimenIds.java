package res;

import atws.app.R;

/**
 * The app's names for theme attribute resources; each one is the R member of the same name.
 */
public final class DimenIds {

    public static final int TEXT_HIGHLIGHT = R.attr.TEXT_HIGHLIGHT;
    public static final int TEXT_NORMAL = R.attr.TEXT_NORMAL;
    public static final int buy_color = R.attr.buy_color;
    public static final int cellTextColor = R.attr.cellTextColor;
    public static final int sell_color = R.attr.sell_color;

    private DimenIds() {
    }
}
