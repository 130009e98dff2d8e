package app.login;

import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

/**
 * What the logged in user still has to agree to before the order screens send: the book
 * trader's order agreement, which Dialogs.createAgreementDialog records as accepted.
 */
public class LoginIntents {

    private static final LoginIntents INSTANCE = new LoginIntents();

    public static LoginIntents getInstance() {
        return INSTANCE;
    }

    /** The user has not accepted the order agreement yet (without user storage nothing is recorded, so it stays pending). */
    public boolean isAgreementPending() {
        PersistentStorage ps = UserPersistentStorage.getInstance();
        return ps == null || !ps.isAgreementAccepted();
    }
}
