package resources;

import atws.app.R;

/**
 * The app's names for theme attribute resources; each one is the R member of the same name.
 */
public final class Attrs {

    public static final int in_the_money_background = R.attr.in_the_money_background;

    private Attrs() {
    }
}
