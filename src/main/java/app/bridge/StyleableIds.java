package app.bridge;

import atws.app.R;

/**
 * The app's names for styleable resources; each one is the R member of the same name.
 */
public final class StyleableIds {

    /** Attributes of the legs view: index 0 its header layout, index 1 its row layout. */
    public static final int[] legsView = R.styleable.legsView;

    private StyleableIds() {
    }
}
