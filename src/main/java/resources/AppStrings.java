package resources;

import app.resources2.ResourceStrings;
import atws.app.R;

/**
 * The app's names for string resources; each one is the R member of the same name.
 */
public final class AppStrings {

    public static final int CHART_BAR = R.string.CHART_BAR;
    public static final int CHART_CANDLE = R.string.CHART_CANDLE;
    public static final int CHART_LINE = R.string.CHART_LINE;
    public static final int DEFAULT_DISPLAY_NAME = R.string.DEFAULT_DISPLAY_NAME;
    public static final int MARKET_VALUE = R.string.MARKET_VALUE;
    public static final int NONE_LABEL = R.string.NONE_LABEL;
    public static final int genericError = R.string.genericError;

    public static String getString(int id) {
        return ResourceStrings.getString(id);
    }

    private AppStrings() {
    }
}
