package res;

import atws.app.R;

/**
 * The app's names for dimension resources; each one is the R member of the same name.
 */
public final class DimenRes {

    public static final int DROPDOWN_PADDING = R.dimen.DROPDOWN_PADDING;
    public static final int DROPDOWN_TEXT_SIZE = R.dimen.DROPDOWN_TEXT_SIZE;

    private DimenRes() {
    }
}
