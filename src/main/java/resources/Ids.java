package resources;

import atws.app.R;

/**
 * The app's names for view id resources; each one is the R member of the same name.
 */
public final class Ids {

    public static final int change_value = R.id.change_value;
    public static final int days_value = R.id.days_value;
    public static final int dividend_amount_value = R.id.dividend_amount_value;
    public static final int dividend_date_value = R.id.dividend_date_value;
    public static final int percent_value = R.id.percent_value;
    public static final int price_value = R.id.price_value;

    private Ids() {
    }
}
