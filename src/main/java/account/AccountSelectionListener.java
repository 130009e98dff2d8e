package account;

/**
 * Hears when another account is selected.
 */
public interface AccountSelectionListener {
    void accountSelected(Account account);
}
