/*
 * Collects, as public static final ints, the view ids that code uses to reach widgets in its
 * layouts, each copying the R.id field with the same name. Code passes them to lookups such as
 * View.findViewById to reach the widget declared with that id in a resource. The class holds no
 * state and only reads the generated R class, so adding an entry needs a matching id declared in
 * some resource or the build fails.
 */
package h5;

import atws.app.R;

/**
 * The app's names for view id resources; each one is the R member of the same name.
 */
public final class ViewIds {

    /**
     * Names mix camelCase and snake_case exactly as the resource ids were declared. A constant
     * must match its R.id field's spelling letter for letter, because the initializer names that
     * field.
     */
    public static final int accountChooserContainer = R.id.accountChooserContainer;
    public static final int aligned_text = R.id.aligned_text;
    public static final int cash_button = R.id.cash_button;
    public static final int cash_quantity_hint = R.id.cash_quantity_hint;
    public static final int cash_quantity_switch = R.id.cash_quantity_switch;
    public static final int cash_quantity_text = R.id.cash_quantity_text;
    public static final int closeButton = R.id.closeButton;
    public static final int company_logo = R.id.company_logo;
    public static final int company_name = R.id.company_name;
    public static final int contract = R.id.contract;
    /**
     * dividend_amount and dividend_date here are view ids, while the StringIds fields of the same
     * name hold string ids. Both are ints, so an accidental swap compiles and fails only at run
     * time.
     */
    public static final int dividend_amount = R.id.dividend_amount;
    public static final int dividend_date = R.id.dividend_date;
    public static final int error_state = R.id.error_state;
    public static final int first_field_container = R.id.first_field_container;
    public static final int first_field_label = R.id.first_field_label;
    public static final int first_field_value = R.id.first_field_value;
    public static final int ladder_container = R.id.ladder_container;
    public static final int ladder_item_text = R.id.ladder_item_text;
    public static final int ladder_scroll = R.id.ladder_scroll;
    public static final int ladder_top = R.id.ladder_top;
    public static final int last_price = R.id.last_price;
    public static final int last_text = R.id.last_text;
    public static final int leftButton = R.id.leftButton;
    public static final int loading_contract = R.id.loading_contract;
    public static final int non_taxable_container = R.id.non_taxable_container;
    public static final int position_row = R.id.position_row;
    public static final int position_text = R.id.position_text;
    public static final int price_label = R.id.price_label;
    public static final int quantity_button = R.id.quantity_button;
    public static final int rightButton = R.id.rightButton;
    public static final int rp_last = R.id.rp_last;
    public static final int second_field_container = R.id.second_field_container;
    public static final int second_field_label = R.id.second_field_label;
    public static final int second_field_value = R.id.second_field_value;
    public static final int select_contract = R.id.select_contract;
    public static final int select_contract_label = R.id.select_contract_label;
    public static final int snapshot_icon = R.id.snapshot_icon;
    public static final int sub_title = R.id.sub_title;
    public static final int symbol = R.id.symbol;
    public static final int time_value_pct = R.id.time_value_pct;
    public static final int time_value_pct_text = R.id.time_value_pct_text;
    public static final int title = R.id.title;
    public static final int unrealized_pnl = R.id.unrealized_pnl;
    public static final int unrealized_pnl_extra = R.id.unrealized_pnl_extra;
    public static final int unrealized_pnl_perc = R.id.unrealized_pnl_perc;
    public static final int unrealized_pnl_perc_text = R.id.unrealized_pnl_perc_text;
    public static final int updateWebViewButton = R.id.updateWebViewButton;
    public static final int value_text = R.id.value_text;
    public static final int vdr_section = R.id.vdr_section;
    public static final int webView = R.id.webView;

    /**
     * The private constructor means the class is never instantiated and serves only as a namespace
     * for the ids.
     */
    private ViewIds() {
    }
}
