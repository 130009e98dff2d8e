/*
 * Holds resource ids copied from the generated R class under their own names, though the kinds are
 * mixed: most come from R.integer, some from R.color, two from R.id and two from R.attr. Each
 * constant's R type decides which Resources or theme call reads it, so the class name does not
 * tell how to use a given field.
 */
package resources;

import atws.app.R;

/**
 * The app's names for theme attribute, colour, view id, integer resources; each one is the R member of the same name.
 */
public final class ColorIds {

    /**
     * ALERT_NAME_MAX_LENGTH and the other R.integer entries are ids of integer resources. The
     * number itself is read with Resources.getInteger(id); using the id directly as a length or a
     * column index gives an unrelated large value.
     */
    public static final int ALERT_NAME_MAX_LENGTH = R.integer.ALERT_NAME_MAX_LENGTH;
    public static final int ALPHA_FAINT = R.integer.ALPHA_FAINT;
    public static final int ALPHA_STRONG = R.integer.ALPHA_STRONG;
    public static final int EXPANDED_ROW_CHART_HEIGHT_PERCENT = R.integer.EXPANDED_ROW_CHART_HEIGHT_PERCENT;
    /**
     * RP_ASK and RP_POSITION are colour ids from R.color. A Context or Resources colour lookup
     * turns each one into a colour.
     */
    public static final int RP_ASK = R.color.RP_ASK;
    public static final int RP_POSITION = R.color.RP_POSITION;
    /**
     * Column entries come in pairs, such as ask_column and ask_pair_column. Each member of a pair
     * is a separate R.integer id, so both names must exist in the resources or the class does not
     * compile.
     */
    public static final int ask_column = R.integer.ask_column;
    public static final int ask_pair_column = R.integer.ask_pair_column;
    public static final int ask_size_column = R.integer.ask_size_column;
    public static final int ask_size_pair_column = R.integer.ask_size_pair_column;
    public static final int avg_price_column = R.integer.avg_price_column;
    public static final int avg_price_pair_column = R.integer.avg_price_pair_column;
    public static final int avg_volume_column = R.integer.avg_volume_column;
    public static final int avg_volume_pair_column = R.integer.avg_volume_pair_column;
    public static final int bid_column = R.integer.bid_column;
    public static final int bid_pair_column = R.integer.bid_pair_column;
    public static final int bid_size_column = R.integer.bid_size_column;
    public static final int bid_size_pair_column = R.integer.bid_size_pair_column;
    public static final int calendar_days = R.color.calendar_days;
    public static final int change_negative = R.color.change_negative;
    public static final int change_percent_negative = R.color.change_percent_negative;
    public static final int change_percent_positive = R.color.change_percent_positive;
    public static final int change_positive = R.color.change_positive;
    public static final int chart_width_percent = R.integer.chart_width_percent;
    public static final int column_text = R.color.column_text;
    public static final int default_column_width = R.integer.default_column_width;
    /**
     * footer_view_tag and pending_layout come from R.id, so they are view ids, not integer or
     * colour resources.
     */
    public static final int footer_view_tag = R.id.footer_view_tag;
    public static final int greekColumnWidth = R.integer.greekColumnWidth;
    public static final int low_column = R.integer.low_column;
    public static final int low_pair_column = R.integer.low_pair_column;
    public static final int market_value_column = R.integer.market_value_column;
    public static final int market_value_pair_column = R.integer.market_value_pair_column;
    public static final int nbbo_column = R.integer.nbbo_column;
    public static final int nbbo_pair_column = R.integer.nbbo_pair_column;
    public static final int open_column = R.integer.open_column;
    public static final int open_pair_column = R.integer.open_pair_column;
    public static final int pending_layout = R.id.pending_layout;
    public static final int position_column = R.integer.position_column;
    public static final int position_pair_column = R.integer.position_pair_column;
    public static final int realized_pnl_column = R.integer.realized_pnl_column;
    public static final int realized_pnl_negative = R.color.realized_pnl_negative;
    public static final int realized_pnl_pair_column = R.integer.realized_pnl_pair_column;
    public static final int realized_pnl_positive = R.color.realized_pnl_positive;
    /**
     * summaryLabel and summaryValue come from R.attr and have to be resolved through a theme
     * before they give a value.
     */
    public static final int summaryLabel = R.attr.summaryLabel;
    public static final int summaryValue = R.attr.summaryValue;
    public static final int time_value_pct_column = R.integer.time_value_pct_column;
    public static final int unrealized_pnl_pct_column = R.integer.unrealized_pnl_pct_column;
    public static final int unrealized_pnl_pct_pair_column = R.integer.unrealized_pnl_pct_pair_column;
    public static final int volume_column = R.integer.volume_column;
    public static final int volume_narrow_width = R.integer.volume_narrow_width;
    public static final int volume_pair_column = R.integer.volume_pair_column;
    public static final int volume_wide_width = R.integer.volume_wide_width;

    /**
     * The private constructor leaves the class with static members only.
     */
    private ColorIds() {
    }
}
