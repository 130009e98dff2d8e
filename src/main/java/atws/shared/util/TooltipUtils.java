package atws.shared.util;

import android.view.View;

import text.StringUtils;

/**
 * Where a tooltip text may be shown.
 */
public final class TooltipUtils {

    private TooltipUtils() {
    }

    /** A tooltip text may be shown in the view: the view is there and the text is not empty. */
    public static boolean isAllowed(View view, String text) {
        return view != null && StringUtils.isNotEmpty(text);
    }
}
