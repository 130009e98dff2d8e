package h5;

import atws.app.R;

/**
 * The app's names for layout resources; each one is the R member of the same name.
 */
public final class LayoutIds {

    public static final int confirmation_dialog = R.layout.confirmation_dialog;
    public static final int last_nbbo_cell = R.layout.last_nbbo_cell;
    public static final int price_ladder_item = R.layout.price_ladder_item;
    public static final int quantity_picker_item = R.layout.quantity_picker_item;
    public static final int rp_last_cell = R.layout.rp_last_cell;
    public static final int swap_order_view = R.layout.swap_order_view;
    public static final int webViewErrorLayout = R.layout.webViewErrorLayout;
    public static final int webViewLayout = R.layout.webViewLayout;

    private LayoutIds() {
    }
}
