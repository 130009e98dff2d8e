/*
 * Re-exports view ids from the app's generated R.id under the same names, so price editor code can
 * refer to them through this class. The private constructor means the class is never instantiated.
 */
package ids;

import atws.app.R;

/**
 * View ids of the price editor rows.
 */
public final class ViewIds {

    public static final int algo_exchange_label = R.id.algo_exchange_label;
    public static final int algo_market_hint = R.id.algo_market_hint;
    public static final int price_field = R.id.price_field;
    public static final int price_group = R.id.price_group;
    public static final int price_label = R.id.price_label;
    public static final int price_row = R.id.price_row;
    public static final int price_system_importance = R.id.price_system_importance;
    public static final int price_trigger_method = R.id.price_trigger_method;
    public static final int price_x1x2x3 = R.id.price_x1x2x3;
    public static final int price_x1x2x3_label = R.id.price_x1x2x3_label;

    private ViewIds() {
    }
}
