package atws.shared.activity.login;

import android.widget.TextView;

/**
 * The entry points of the login screen into the second-factor app: their buttons carry an icon
 * before the text.
 */
public final class LorvaViaEntryPointFragment {

    private LorvaViaEntryPointFragment() {
    }

    /** Puts the drawable before the button's text. */
    public static void setupCompoundDrawable(TextView button, int drawableRes) {
        if (button != null) {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableRes, 0, 0, 0);
        }
    }
}
