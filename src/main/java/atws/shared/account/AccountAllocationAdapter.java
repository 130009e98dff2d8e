package atws.shared.account;

import account.Account;

import java.util.List;

/**
 * The allocation chooser's rows for picking an order's account: the accounts of the given names
 * only (all when the list is empty).
 */
public class AccountAllocationAdapter extends ExpandableAllocationListAdapter {

    /** The items are the chooser's entries (AllocationItem and its rows), whatever type the caller's list names. */
    public AccountAllocationAdapter(List items, Account account, Runnable refreshCallback,
                                    List accountNames, boolean respectPrivacyMode) {
        super((List<? extends ExpandableAllocationBaseItem>) items, account, refreshCallback, accountNames, respectPrivacyMode);
    }
}
