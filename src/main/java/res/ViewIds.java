/*
 * Collects view ids, each copied from the R.id field of the same name, so layout code can find the
 * views of the combo, leg, quantity and record rows through one class. Each value is an id for a
 * view lookup, not a view or a position.
 */
package res;

import atws.app.R;

/**
 * The app's names for view id resources; each one is the R member of the same name.
 */
public final class ViewIds {

    /**
     * A view id finds a view only in a hierarchy whose layout declares it; findViewById returns
     * null anywhere else, so callers have to use each id with the layout it belongs to.
     */
    public static final int ORDER_FIELD_LABEL = R.id.ORDER_FIELD_LABEL;
    public static final int add_leg_button = R.id.add_leg_button;
    public static final int ask_label = R.id.ask_label;
    public static final int bid_label = R.id.bid_label;
    public static final int combo_label = R.id.combo_label;
    public static final int credit_tip = R.id.credit_tip;
    public static final int debit_tip = R.id.debit_tip;
    public static final int delete_button = R.id.delete_button;
    public static final int dividendYieldColumn = R.id.dividendYieldColumn;
    public static final int edit_button = R.id.edit_button;
    public static final int exchange_label = R.id.exchange_label;
    public static final int leg_container = R.id.leg_container;
    public static final int leg_count_label = R.id.leg_count_label;
    public static final int legs_section = R.id.legs_section;
    public static final int multi_row = R.id.multi_row;
    public static final int net_price = R.id.net_price;
    public static final int quantity_spinner = R.id.quantity_spinner;
    public static final int quantity_text = R.id.quantity_text;
    public static final int record_exchange = R.id.record_exchange;
    public static final int record_row = R.id.record_row;
    public static final int record_symbol = R.id.record_symbol;
    public static final int side_label = R.id.side_label;
    public static final int side_toggle = R.id.side_toggle;
    public static final int single_row = R.id.single_row;
    public static final int total_label = R.id.total_label;
    public static final int trading_class_label = R.id.trading_class_label;

    /**
     * The private constructor keeps the class from being instantiated; its fields are reached
     * statically.
     */
    private ViewIds() {
    }
}
