/*
 * Builds one account row of the allocation tree and, recursively, its visible sub-accounts or
 * sub-models as children one level deeper. A sub-list counts as visible only when the display mode
 * shows it, the account has it, and at least one entry passes the id filter. An empty filter
 * passes every entry. Sub-accounts that are not loaded yet are replaced by a single fetch-data
 * placeholder child, but only when they can be fetched.
 */
package atws.shared.account;

import account.Account;

import control.ConnectionController;

import java.util.ArrayList;
import java.util.List;

import resources.StringIds;

import app.resources2.ResourceStrings;

import utils.Logger2;

public class AccountAllocationItem extends ExpandableAllocationBaseItem {
  public final Account account;

  public AccountAllocationItem(Account account, String filterStr, int level, ExpandableAllocationDisplayMode displayMode, List<String> accountFilterList) {
    // The item is expandable exactly when some sub-account or sub-model list is visible. The same
    // checks are repeated below to decide which children to add.
    super(hasVisibleSubAccounts(account, displayMode, accountFilterList) || hasVisibleSubModels(account, displayMode, accountFilterList), level, displayMode);
    this.account = account;
    if (hasVisibleSubAccounts(account, displayMode, accountFilterList)) {
      if (account.subAccountsLoaded()) {
        int childLevel = level + 1;
        List<Account> accounts = filterAccounts(account.getSubAccounts(), accountFilterList);
        addFilteredChildren(accounts, filterStr, childLevel, accountFilterList);
      } else if (account.canFetchSubAccounts()) {
        addFetchDataChild(account, level + 1);
      }
    }
    if (hasVisibleSubModels(account, displayMode, accountFilterList)) {
      addFilteredChildren(filterAccounts(account.getSubModels(), accountFilterList), filterStr, level + 1, accountFilterList);
    }
  }

  /**
   * Keeps only the accounts whose id is in the filter list, in their original order. When
   * Logger2.isEmpty reports the filter empty, the input list itself is returned rather than a
   * copy.
   */
  public static List<Account> filterAccounts(List<Account> subaccounts, List<String> accountFilterList) {
    if (Logger2.isEmpty(accountFilterList)) {
      return subaccounts;
    }
    List<Account> result = new ArrayList<Account>(1);
    for (Account subaccount : subaccounts) {
      if (accountFilterList.contains(subaccount.getAccountId())) {
        result.add(subaccount);
      }
    }
    return result;
  }

  public static boolean hasVisibleSubAccounts(Account account,
      ExpandableAllocationDisplayMode displayMode,
      List<String> accountFilterList) {
    return displayMode.displaySubAccounts()
        && account.hasSubAccounts()
        && anyAccountMatches(account.getSubAccounts(), accountFilterList);
  }

  public static boolean hasVisibleSubModels(Account account,
      ExpandableAllocationDisplayMode displayMode, List<String> accountFilterList) {
    return displayMode.displaySubModels()
        && account.hasSubModels()
        && anyAccountMatches(account.getSubModels(), accountFilterList);
  }

  /**
   * An empty filter returns true, so the list counts as visible whatever it holds. Otherwise this
   * returns true on the first account whose id is in the filter, e.g. filter [B] over accounts A,
   * B gives true at B.
   */
  public static boolean anyAccountMatches(List<Account> currentList, List<String> accountFilterList) {
    if (Logger2.isEmpty(accountFilterList)) {
      return true;
    }
    for (Account account : currentList) {
      if (accountFilterList.contains(account.getAccountId())) {
        return true;
      }
    }
    return false;
  }

  public Account getAccount() {
    return account;
  }

  @Override public String getKey() {
    return account.getAccountId();
  }

  @Override
  public ExpandableAllocationItemType getItemType() {
    // Rows with visible children are drawn as group headers, and the others as plain account rows.
    return isExpandable() ? ExpandableAllocationItemType.EXPANDABLE : ExpandableAllocationItemType.CHILD;
  }

  @Override public String toString() {
    // A hidden account shows the generic hidden-account label unless the subscription manager
    // allows hidden accounts to be shown.
    return ConnectionController.getInstance().getSubscriptionManager().showHiddenAccounts() || !account.isHidden() ? account.getDisplayName() : ResourceStrings.getString(StringIds.hidden_account);
  }
}
