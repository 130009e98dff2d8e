package res;

import atws.app.R;

/**
 * The app's names for dimension resources; each one is the R member of the same name.
 */
public final class ColorIds {

    public static final int dividendYieldWidth = R.dimen.dividendYieldWidth;

    private ColorIds() {
    }
}
