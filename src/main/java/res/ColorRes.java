package res;

import atws.app.R;

/**
 * The app's names for colour resources; each one is the R member of the same name.
 */
public final class ColorRes {

    public static final int DROPDOWN_HIGHLIGHT = R.color.DROPDOWN_HIGHLIGHT;
    public static final int FIELD_BACKGROUND = R.color.FIELD_BACKGROUND;
    public static final int FIELD_HIGHLIGHT = R.color.FIELD_HIGHLIGHT;
    public static final int cellBackground = R.color.cellBackground;
    public static final int cellText = R.color.cellText;

    private ColorRes() {
    }
}
