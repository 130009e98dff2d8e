package atws.shared.account;

import account.AllocationDetailsHolder;

/**
 * A top-level entry of the allocation chooser: the accounts, groups or models of one allocation
 * type.
 */
public interface AllocationEntry {

    AllocationDetailsHolder getDetails();
}
