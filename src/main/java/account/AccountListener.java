package account;

/**
 * Hears when the list of accounts changes.
 */
public interface AccountListener {
    void onAccountChanged();
}
