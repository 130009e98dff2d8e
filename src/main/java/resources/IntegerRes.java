package resources;

import atws.app.R;

/**
 * The app's names for integer resources; each one is the R member of the same name.
 */
public final class IntegerRes {

    public static final int fyi_page_size = R.integer.fyi_page_size;

    private IntegerRes() {
    }
}
