package utils;

/**
 * A logger that writes to another logger under its own tag (LogWrapper).
 */
public class PrivacyUtil extends LogWrapper {

    public PrivacyUtil(text.Logger target, String tag) {
        super(target, tag);
    }
}
