package atws.shared.auth;

/**
 * The kinds of second-factor authentication a login can ask for (the auth type the login subscription
 * launches its two-factor screen with).
 */
public final class AuthTypes {
    public static final int BINGO = 1;
    public static final int CHALLENGE = 2;
    public static final int SECOND_FACTOR = 3;
    public static final int DSA = 4;
    public static final int FACTOR_SELECTION = 6;
    public static final int LORVAVIA = 7;
    public static final int SELECTION = 8;

    private AuthTypes() {
    }

    /**
     * A challenge the user answers in this app is tracked; choosing a factor (selection) and the DSA
     * challenge that the companion app answers are not.
     */
    public static boolean isTracked(int authType) {
        return authType == BINGO || authType == CHALLENGE || authType == SECOND_FACTOR || authType == LORVAVIA;
    }
}
