package icons;

import atws.app.R;

/**
 * The app's names for drawable resources; each one is the R member of the same name.
 */
public final class OrderIcons {

    public static final int profit_taker = R.drawable.profit_taker;
    public static final int stop_loss = R.drawable.stop_loss;

    private OrderIcons() {
    }
}
