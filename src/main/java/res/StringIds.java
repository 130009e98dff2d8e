package res;

import atws.app.R;

/**
 * The app's names for string resources; each one is the R member of the same name.
 */
public final class StringIds {

    public static final int CONTENT_DESC_EDIT = R.string.CONTENT_DESC_EDIT;
    public static final int MOBILE_ORDER_TYPES_FAQ = R.string.MOBILE_ORDER_TYPES_FAQ;
    public static final int add_leg = R.string.add_leg;
    public static final int add_leg_refreshing = R.string.add_leg_refreshing;
    public static final int dividendYieldDescription = R.string.dividendYieldDescription;
    public static final int dividendYieldHeader = R.string.dividendYieldHeader;

    private StringIds() {
    }
}
