/*
 * Gives code one place to name the string resources it shows, each constant copying the int id of
 * the R.string field with the same name. All fields are public static final ints, so callers can
 * pass them wherever Android takes a string resource id, such as Context.getString. The class
 * keeps no state and depends only on the generated R class, so a field whose R.string entry is
 * absent stops the build.
 */
package h5;

import atws.app.R;

/**
 * The app's names for string resources; each one is the R member of the same name.
 */
public final class StringIds {

    /**
     * Entries run in alphabetical order of name. A new one should keep that order and needs a
     * string resource of the same name; otherwise R.string lacks the field and compilation fails.
     */
    public static final int at_price = R.string.at_price;
    public static final int buy_order = R.string.buy_order;
    public static final int cash_quantity_not_selected = R.string.cash_quantity_not_selected;
    public static final int cash_quantity_selected = R.string.cash_quantity_selected;
    public static final int dialog_message = R.string.dialog_message;
    /**
     * dividend_amount, dividend_date, time_value_pct and unrealized_pnl_perc also exist in
     * ViewIds, but there they hold R.id values. Both kinds are plain ints, so the compiler will
     * not catch a view id passed where a string id is wanted, and the mistake shows only at run
     * time.
     */
    public static final int dividend_amount = R.string.dividend_amount;
    public static final int dividend_amount_description = R.string.dividend_amount_description;
    public static final int dividend_date = R.string.dividend_date;
    public static final int dividend_date_description = R.string.dividend_date_description;
    public static final int estimated_value_format = R.string.estimated_value_format;
    public static final int first_state_subtitle = R.string.first_state_subtitle;
    public static final int first_state_title = R.string.first_state_title;
    public static final int fund_swap_title = R.string.fund_swap_title;
    public static final int in_the_money = R.string.in_the_money;
    public static final int in_the_money_description = R.string.in_the_money_description;
    public static final int last = R.string.last;
    public static final int last_frozen = R.string.last_frozen;
    public static final int last_nbbo = R.string.last_nbbo;
    public static final int last_nbbo_description = R.string.last_nbbo_description;
    public static final int last_size = R.string.last_size;
    public static final int last_size_description = R.string.last_size_description;
    public static final int limit_title_format = R.string.limit_title_format;
    public static final int negative_button = R.string.negative_button;
    public static final int no_account_selected = R.string.no_account_selected;
    public static final int no_header = R.string.no_header;
    public static final int non_taxable_format = R.string.non_taxable_format;
    public static final int not_available = R.string.not_available;
    public static final int order_confirmation = R.string.order_confirmation;
    public static final int position_highlighted = R.string.position_highlighted;
    public static final int positive_button = R.string.positive_button;
    public static final int price_label_prefix = R.string.price_label_prefix;
    public static final int quantity = R.string.quantity;
    public static final int record_title = R.string.record_title;
    public static final int second_state_subtitle = R.string.second_state_subtitle;
    public static final int sell_order = R.string.sell_order;
    public static final int snapshot_description_format = R.string.snapshot_description_format;
    public static final int time_value_pct = R.string.time_value_pct;
    public static final int time_value_pct_description = R.string.time_value_pct_description;
    public static final int unrealized_pnl_perc = R.string.unrealized_pnl_perc;
    public static final int unrealized_pnl_perc_description = R.string.unrealized_pnl_perc_description;
    public static final int value_exceeds_limit = R.string.value_exceeds_limit;
    public static final int with_stop = R.string.with_stop;
    public static final int with_target = R.string.with_target;
    public static final int with_target_and_stop = R.string.with_target_and_stop;

    /**
     * The private constructor leaves the class with no instances, so it serves only as a holder of
     * static constants.
     */
    private StringIds() {
    }
}
