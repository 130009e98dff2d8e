package atws.activity.base;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Single fragment mode shows one fragment per activity; multi fragment mode, on a large screen in
 * landscape, shows several fragments in one MultiFragmentActivity.
 */
public final class FragmentMode {

    private static final int MULTI_FRAGMENT_MIN_WIDTH_DP = 720;

    private FragmentMode() {
    }

    public static boolean isMultiFragmentMode() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        return configuration.smallestScreenWidthDp >= MULTI_FRAGMENT_MIN_WIDTH_DP
            && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isSingleFragmentMode() {
        return !isMultiFragmentMode();
    }
}
