package atws.shared.account;

import account.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * What an account chooser works with: the accounts it offers, the selected one, and what happens on a choice,
 * a cancel or a refresh. Every member has a default, so an implementation gives only what it knows; the forms
 * under other names hand on to each other (onAccountSelected to selectAccount, the name lists to the accounts).
 */
public interface AccountSelectionListener {

    /** The user picked an account in the chooser. */
    default void onAccountSelected(Account account) {
        selectAccount(account);
    }

    default void selectAccount(Account account) {
    }

    /** The chooser offers these accounts' ids only (all accounts when empty). */
    default List<String> getAccountFilter() {
        return getItems();
    }

    /** The chooser dialog closed, after a choice or without one. */
    default void onDialogClosed() {
    }

    /** The chooser closed without a choice. */
    default void onDismissed() {
        onCancel();
    }

    default void onCancel() {
    }

    /** The account list changed. */
    default void onRefresh() {
    }

    default Account getSelectedAccount() {
        return null;
    }

    default boolean isEnabled() {
        return true;
    }

    default List<Account> accounts() {
        return new ArrayList<>();
    }

    /** The offered accounts' ids: the chooser lists those (all accounts when empty). */
    default List<String> getItems() {
        return accountIds();
    }

    /** Ids of the offered accounts. */
    default List<String> accountIds() {
        List<String> ids = new ArrayList<>();
        for (Account a : accounts()) {
            ids.add(a.getAccountId());
        }
        return ids;
    }

    /** Names shown for the offered accounts (their ids unless an implementation says otherwise). */
    default List<?> accountDisplayNames() {
        return getAccounts();
    }

    /** The same names under the form the order entry gives them. */
    default List<?> getAccounts() {
        return accountIds();
    }

    default List<String> getAccountNames() {
        List<String> names = new ArrayList<>();
        for (Object o : accountDisplayNames()) {
            names.add(String.valueOf(o));
        }
        return names;
    }
}
