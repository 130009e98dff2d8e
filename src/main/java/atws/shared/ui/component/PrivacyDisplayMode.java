package atws.shared.ui.component;

import atws.shared.util.StringMaskUtils;

/**
 * How a value is shown while privacy mode is on. NORMAL shows it as is, HIDE replaces it with a
 * fixed mask (so its length tells nothing), MASK hides the digits but the last two (for account
 * ids). HIDE_PASSTHROW_CLICK hides like HIDE; its view leaves clicks to its parent.
 */
public enum PrivacyDisplayMode {
    NORMAL,
    HIDE,
    MASK,
    HIDE_PASSTHROW_CLICK;

    public static final String HIDDEN_TEXT = "*****";

    /**
     * The text as shown in privacy mode. Empty text stays empty.
     */
    public CharSequence getFormattedText(CharSequence text) {
        if (text == null || text.length() == 0 || this == NORMAL) {
            return text;
        }
        if (this == MASK) {
            return StringMaskUtils.maskString(text.toString());
        }
        return HIDDEN_TEXT;
    }
}
