package warnings;

import app.login.LoginIntents;

/**
 * The warning that an order screen shows before its first transmit (dialog 94,
 * Dialogs.quickTradeWarning): the order agreement, needed until the user has accepted it.
 */
public class QuickTradeWarning {

    private static final QuickTradeWarning INSTANCE = new QuickTradeWarning();

    public static QuickTradeWarning instance() {
        return INSTANCE;
    }

    /** The user has not accepted the order agreement yet, as the book trader asks before a transmit. */
    public boolean isRequired() {
        return LoginIntents.getInstance().isAgreementPending();
    }
}
