/*
 * Holds string resource ids as int constants copied from the generated R.string class, for text
 * lookups such as Context.getString or TextView.setText(int); the private constructor keeps it
 * from being instantiated.
 */
package resources;

import atws.app.R;

/**
 * The app's names for string resources; each one is the R member of the same name.
 */
public final class Strings {

    /**
     * Most entries come in pairs, a _name and a _title member for the same subject, such as
     * change_name and change_title; close_name and high_name have no title partner, and delta,
     * gamma, theta and vega carry neither suffix. Names sort in ASCII order, so change_name comes
     * before change_percent_name because n precedes p.
     */
    public static final int calendar_days_name = R.string.calendar_days_name;
    public static final int calendar_days_title = R.string.calendar_days_title;
    public static final int change_name = R.string.change_name;
    public static final int change_percent_name = R.string.change_percent_name;
    public static final int change_percent_title = R.string.change_percent_title;
    public static final int change_title = R.string.change_title;
    public static final int close_name = R.string.close_name;
    public static final int cost_basis_name = R.string.cost_basis_name;
    public static final int cost_basis_title = R.string.cost_basis_title;
    public static final int daily_pnl_name = R.string.daily_pnl_name;
    public static final int daily_pnl_title = R.string.daily_pnl_title;
    public static final int delta = R.string.delta;
    public static final int dividend_amount_name = R.string.dividend_amount_name;
    public static final int dividend_amount_title = R.string.dividend_amount_title;
    public static final int dividend_date_name = R.string.dividend_date_name;
    public static final int dividend_date_title = R.string.dividend_date_title;
    public static final int dividend_yield_name = R.string.dividend_yield_name;
    public static final int dividend_yield_title = R.string.dividend_yield_title;
    public static final int gamma = R.string.gamma;
    public static final int high_name = R.string.high_name;
    public static final int in_the_money_name = R.string.in_the_money_name;
    public static final int in_the_money_title = R.string.in_the_money_title;
    public static final int last_nbbo_name = R.string.last_nbbo_name;
    public static final int last_nbbo_title = R.string.last_nbbo_title;
    public static final int theta = R.string.theta;
    public static final int vega = R.string.vega;

    private Strings() {
    }
}
