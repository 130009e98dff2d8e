package app.navigation;

/**
 * What the screens of the logged in session reach without a platform at hand: the one-time hints.
 */
public final class LoginIntentsHolder {

    private static final LoginIntentsHolder INSTANCE = new LoginIntentsHolder();

    private LoginIntentsHolder() {
    }

    public static LoginIntentsHolder getLoginIntents() {
        return INSTANCE;
    }

    /** The tracker of the one-time hints (the cash quantity hint of the order screens). */
    public HintTracker getBottomSheetProvider() {
        return HintTracker.INSTANCE;
    }
}
