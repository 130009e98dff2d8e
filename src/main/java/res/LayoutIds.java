package res;

import atws.app.R;

/**
 * The app's names for layout resources; each one is the R member of the same name.
 */
public final class LayoutIds {

    public static final int quantity_row = R.layout.quantity_row;

    private LayoutIds() {
    }
}
