package h5;

import atws.app.R;

/**
 * The app's names for dimension resources; each one is the R member of the same name.
 */
public final class ColorIds {

    public static final int dividend_amount_width = R.dimen.dividend_amount_width;
    public static final int dividend_date_width = R.dimen.dividend_date_width;
    public static final int last_width = R.dimen.last_width;
    public static final int rp_last_width = R.dimen.rp_last_width;
    public static final int time_value_pct_width = R.dimen.time_value_pct_width;
    public static final int unrealized_pnl_perc_width = R.dimen.unrealized_pnl_perc_width;
    public static final int unrealized_pnl_perc_width_alt = R.dimen.unrealized_pnl_perc_width_alt;

    private ColorIds() {
    }
}
