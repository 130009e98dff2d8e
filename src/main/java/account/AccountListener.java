package account;

/**
 * Hears when the accounts of the session change, and which one is chosen.
 */
public interface AccountListener {
    void onAccountChanged();

    /** Another account was chosen; most listeners only care that something changed. */
    default void accountSelected(Account account) {
    }
}
