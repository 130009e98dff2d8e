package h5;

import atws.app.R;

/**
 * The app's names for theme attribute resources; each one is the R member of the same name.
 */
public final class DimenIds {

    public static final int accountChooserBackground = R.attr.accountChooserBackground;
    public static final int corner_line = R.attr.corner_line;
    public static final int error_text = R.attr.error_text;
    public static final int in_the_money_color = R.attr.in_the_money_color;
    public static final int ladder_selected_text = R.attr.ladder_selected_text;
    public static final int ladder_text = R.attr.ladder_text;
    public static final int secondary_text = R.attr.secondary_text;

    private DimenIds() {
    }
}
