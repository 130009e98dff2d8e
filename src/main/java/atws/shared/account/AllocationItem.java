package atws.shared.account;

import java.util.List;

import account.Account;
import account.AllocationDetailsHolder;

/**
 * A header row of the allocation chooser: the accounts, groups or models of one allocation type,
 * with those that the filter text and the account filter keep as its children.
 */
public class AllocationItem extends ExpandableAllocationBaseItem implements AllocationEntry {
  public final AllocationDetailsHolder allocationDetails;

  public AllocationItem(AllocationDetailsHolder allocationDetails, ExpandableAllocationDisplayMode displayMode, List<String> accountFilterList) {
    this(allocationDetails, null, displayMode, accountFilterList);
  }

  public AllocationItem(AllocationDetailsHolder allocationDetails, String filterStr, ExpandableAllocationDisplayMode displayMode, List<String> accountFilterList) {
    super(true, 0, displayMode);
    this.allocationDetails = allocationDetails;
    List<Account> accounts = AccountAllocationItem.filterAccounts((List<Account>) allocationDetails.getItems(), accountFilterList);
    addFilteredChildren(accounts, filterStr, 1, accountFilterList);
  }

  public AllocationDetailsHolder getAllocationDetails() {
    return allocationDetails;
  }

  @Override public AllocationDetailsHolder getDetails() {
    return allocationDetails;
  }

  @Override public String getKey() {
    return allocationDetails.getAllocationType().name();
  }

  @Override public ExpandableAllocationItemType getItemType() {
    return ExpandableAllocationItemType.EXPANDABLE;
  }
}
