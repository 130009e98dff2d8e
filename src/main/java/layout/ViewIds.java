package layout;

import atws.app.R;

/**
 * The app's names for view id resources; each one is the R member of the same name.
 */
public final class ViewIds {

    public static final int reasonText = R.id.reasonText;

    private ViewIds() {
    }
}
