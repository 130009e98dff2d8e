/*
 * Lists colour resource ids copied from the R.color fields of the same names, covering price,
 * change, profit and loss, dividend, greek and in-the-money colours.
 */
package resources;

import atws.app.R;

/**
 * The app's names for colour resources; each one is the R member of the same name.
 */
public final class Colors {

    /**
     * calendar_days holds the same R.color id as the field of that name in ColorIds, so both
     * constants name one resource.
     */
    public static final int calendar_days = R.color.calendar_days;
    /**
     * Most entries come in pairs, such as change and change_secondary. Each is its own R.color id,
     * and the calling code decides when to use the secondary one.
     */
    public static final int change = R.color.change;
    public static final int change_percent = R.color.change_percent;
    public static final int change_percent_secondary = R.color.change_percent_secondary;
    public static final int change_secondary = R.color.change_secondary;
    public static final int close = R.color.close;
    public static final int close_secondary = R.color.close_secondary;
    public static final int cost_basis = R.color.cost_basis;
    public static final int cost_basis_secondary = R.color.cost_basis_secondary;
    public static final int daily_pnl = R.color.daily_pnl;
    public static final int daily_pnl_secondary = R.color.daily_pnl_secondary;
    public static final int dividend_amount = R.color.dividend_amount;
    public static final int dividend_amount_secondary = R.color.dividend_amount_secondary;
    public static final int dividend_date = R.color.dividend_date;
    public static final int dividend_date_secondary = R.color.dividend_date_secondary;
    public static final int dividend_yield = R.color.dividend_yield;
    public static final int dividend_yield_secondary = R.color.dividend_yield_secondary;
    public static final int greek = R.color.greek;
    public static final int high = R.color.high;
    public static final int high_secondary = R.color.high_secondary;
    public static final int in_the_money = R.color.in_the_money;
    public static final int in_the_money_secondary = R.color.in_the_money_secondary;
    public static final int last_nbbo = R.color.last_nbbo;
    public static final int last_nbbo_secondary = R.color.last_nbbo_secondary;

    /**
     * A private constructor keeps this class a holder of static ids.
     */
    private Colors() {
    }
}
