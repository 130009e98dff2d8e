package h5;

import atws.app.R;

/**
 * The app's names for styleable resources; each one is the R member of the same name.
 */
public final class StyleableIds {

    public static final int[] SwapOrderView = R.styleable.SwapOrderView;
    public static final int SwapOrderView_state = R.styleable.SwapOrderView_state;

    private StyleableIds() {
    }
}
