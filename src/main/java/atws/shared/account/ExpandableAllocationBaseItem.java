/*
 * Common base for rows of the allocation tree. It holds a fixed expandable flag, the nesting level
 * and display mode, a mutable expanded state, and the child list. Two items are equal when they
 * have the same concrete class and equal keys from getKey, so items of different types never match
 * even when their keys are the same.
 */
package atws.shared.account;

import account.Account;

import java.util.ArrayList;
import java.util.List;

import text.StringUtils;

import utils.Logger2;

public abstract class ExpandableAllocationBaseItem {
  public enum ExpandableAllocationItemType {
    EXPANDABLE, CHILD, FETCH_DATA
  }

  /**
   * getChildren returns this list directly, and both add methods clear it and refill it in place.
   */
  public final List<ExpandableAllocationBaseItem> children = new ArrayList<ExpandableAllocationBaseItem>();

  final public boolean expandable;
  public boolean expanded = false;
  public final int level;
  public final ExpandableAllocationDisplayMode displayMode;

  public ExpandableAllocationBaseItem(boolean expandable, int level, ExpandableAllocationDisplayMode mode) {
    this.expandable = expandable;
    this.level = level;
    this.displayMode = mode;
  }

  /**
   * Replaces the children with account items whose display name contains filterStr, ignoring case;
   * a null or empty filterStr keeps them all. Each child receives the same filter string and
   * builds its own subtree, so an account that does not match is dropped together with its
   * descendants.
   */
  public void addFilteredChildren(List<Account> accounts, String filterStr, int level, List<String> accountFilter) {
    children.clear();
    String lowFilterStr = !StringUtils.isNullOrEmpty(filterStr) ? filterStr.toLowerCase() : filterStr;
    for (Account accountItem : accounts) {
      if (StringUtils.isNullOrEmpty(filterStr) || (accountItem.getDisplayName().toLowerCase().contains(lowFilterStr))) {
        children.add(new AccountAllocationItem(accountItem, filterStr, level, displayMode, accountFilter));
      }
    }
  }

  /**
   * Replaces the children with one placeholder row.
   */
  public void addFetchDataChild(Account account, int level) {
    children.clear();
    children.add(new FetchDataItem(account, level, displayMode));
  }

  public ExpandableAllocationDisplayMode getDisplayMode() {
    return displayMode;
  }

  public abstract String getKey();

  public boolean isExpandable() {
    return expandable;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    ExpandableAllocationBaseItem that = (ExpandableAllocationBaseItem) o;
    return Logger2.equal(getKey(), that.getKey());
  }

  @Override
  public int hashCode() {
    String key = getKey();
    // A null key hashes to 0.
    return key == null ? 0 : key.hashCode();
  }

  public boolean isExpanded() {
    return expanded;
  }

  public abstract ExpandableAllocationItemType getItemType();

  public List<ExpandableAllocationBaseItem> getChildren() {
    return children;
  }

  public int getLevel() {
    return level;
  }
}
