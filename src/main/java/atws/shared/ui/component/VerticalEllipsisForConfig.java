package atws.shared.ui.component;

import android.view.View;

import atws.app.R;

/**
 * The three dot icon that opens the page configuration menu (R.id.vertical_ellipsis_icon_id, in the
 * toolbar): finds it and shows or hides it.
 */
public abstract class VerticalEllipsisForConfig {

    /**
     * The page configuration icon under the given root, or null.
     */
    public static View getConfigIcon(View root) {
        return root != null ? root.findViewById(R.id.vertical_ellipsis_icon_id) : null;
    }

    /**
     * Shows or hides the page configuration icon found under the given root.
     */
    public static void showHidePageConfigurationIcon(View root, boolean show) {
        showHidePageConfigurationIcon(show, getConfigIcon(root));
    }

    /**
     * Shows or hides the given page configuration icon; null is ignored.
     */
    public static void showHidePageConfigurationIcon(boolean show, View icon) {
        if (icon != null) {
            icon.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
