/*
 * Backs a RecyclerView that lists allocation groups as an expandable tree, with text search and
 * one selected account. allItems holds the full group list and visibleItems the current filtered
 * view. The Filter copies allItems under its lock on a worker thread, and publishResults swaps
 * visibleItems on the UI thread. Rows are counted and located by depth-first walks over
 * getRootChildren: each item is one row, and an expanded expandable item adds its children's rows.
 * Expanded group keys can be joined with SEPARATOR for storage and later re-applied by
 * expandMatching.
 */
package atws.shared.account;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import control.ConnectionController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import text.StringUtils;

import utils.ListUtils;
import utils.Logger2;
import utils.ObjectFilter;
import utils.StringFormat;

public abstract class ExpandableAllocationAdapter extends RecyclerView.Adapter implements Filterable {

  /**
   * Joins expanded group keys in getExpandedKeys and splits them again in expandMatching.
   */
  public static final String SEPARATOR = String.valueOf((char) 3);// chr 3
  /**
   * The dialog shows its search box only when its leaf row count exceeds this value.
   */
  public static int SEARCH_THRESHOLD = 10;

  // Keeps account allocations only
  public static final ObjectFilter FILTER = argument -> StringUtils.safeEquals(((AllocationDetailsHolder) argument).getAllocationType(), AllocationDetailsHolder.AllocationType.ACCOUNT);
  // Keeps accounts, and also groups unless the allocation settings are limited to accounts
  public static final ObjectFilter FILTER_SECONDARY_ADVISOR = argument -> StringUtils.safeEquals(((AllocationDetailsHolder) argument).getAllocationType(), AllocationDetailsHolder.AllocationType.ACCOUNT) || (!ConnectionController.getInstance().getAllocationSettings().isAccountsOnly() && StringUtils.safeEquals(((AllocationDetailsHolder) argument).getAllocationType(), AllocationDetailsHolder.AllocationType.GROUP));

  /**
   * Callbacks for choosing a row. Implementers override onItemSelected, onSelectionChanged or
   * both, since both have defaults.
   */
  public interface SelectionListener {
    /** The row of the item was chosen; hands on to onSelectionChanged unless overridden. */
    default void onItemSelected(AccountAllocationItem item) {
      onSelectionChanged(item);
    }

    default void onSelectionChanged(AccountAllocationItem item) {
    }
  }

  /**
   * The full unfiltered group list. It is locked on its own monitor because performFiltering reads
   * it off the UI thread while setItems may replace it.
   */
  public final List<ExpandableAllocationBaseItem> allItems;
  /**
   * The groups currently shown. It is changed in place by publishResults and setItems, so it is
   * never reassigned.
   */
  public final List<ExpandableAllocationBaseItem> visibleItems;
  public final AllocationFilter filter = new AllocationFilter() {
    @Override
    public FilterResults performFiltering(CharSequence constraint) {
      // A non-empty query rebuilds each AllocationItem group from its allocation details with the
      // query as filter. Only groups that still have children after the rebuild are kept, and any
      // entry that is not an AllocationItem is dropped on this path.
      String filterStr = constraint.toString().trim();
      List<ExpandableAllocationBaseItem> filteredItems = new ArrayList<ExpandableAllocationBaseItem>();
      List<ExpandableAllocationBaseItem> sourceItems;
      synchronized (allItems) {
        // Copying under the lock lets the loop below run without holding it while setItems swaps
        // the contents.
        sourceItems = new ArrayList<ExpandableAllocationBaseItem>(allItems);
      }
      if (StringUtils.isNotEmpty(filterStr)) {
        // The query is stored so that setItems can re-run the same search after new data arrives.
        // An empty query resets it to null.
        query = filterStr;
        for (ExpandableAllocationBaseItem item : sourceItems) {
          if (item instanceof AllocationItem) {
            AllocationItem groupItem = (AllocationItem) item;
            AllocationItem contentCopy = new AllocationItem(
                groupItem.getAllocationDetails(),
                filterStr,
                item.getDisplayMode(),
                accountFilterList);
            if (!Logger2.isEmpty(contentCopy.getChildren())) {
              filteredItems.add(contentCopy);
            }
          }
        }
      } else {
        query = null;
        filteredItems.addAll(sourceItems);
      }
      FilterResults filterResults = new FilterResults();
      filterResults.values = filteredItems;
      filterResults.count = filteredItems.size();
      return filterResults;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
      // Contents are swapped in place, so callers that hold the visibleItems reference keep seeing
      // the current list.
      if (results != null && results.values != null) {
        visibleItems.clear();
        visibleItems.addAll((List<ExpandableAllocationBaseItem>) results.values);
        notifyDataSetChanged();
      }
    }
  };
  public SelectionListener listener;
  public AccountAllocationItem selectedItem;
  public final boolean selectable;
  public final List<String> accountFilterList;
  public final Runnable refreshCallback;

  public ExpandableAllocationAdapter(List<? extends ExpandableAllocationBaseItem> items, Account account,
      Runnable _refreshCallback,
      List<String> _accountFilterList,
      boolean _selectable) {
    // Both lists are copies, so later changes to the caller's list do not reach the adapter.
    allItems = new ArrayList<ExpandableAllocationBaseItem>(items);
    visibleItems = new ArrayList<ExpandableAllocationBaseItem>(allItems);
    // visibleItems must already be filled here, because the initial selection is searched for in
    // it.
    selectedItem = findInitialSelection(account);
    // The filter is stored as a fresh list, so the adapter never keeps the caller's list.
    accountFilterList = new ArrayList<String>(Logger2.isEmpty(_accountFilterList) ? Collections.<String>emptyList() : _accountFilterList);
    selectable = _selectable;
    refreshCallback = _refreshCallback;
  }

  public Runnable getRefreshCallback() {
    return refreshCallback;
  }

  public boolean isSelectable() {
    return selectable;
  }

  public void setSelectionListener(SelectionListener listener) {
    this.listener = listener;
  }

  public static List<AllocationItem> buildChooserItems(List<String> accountFilterList, ExpandableAllocationDisplayMode displayMode) {
    // The order-placement primary chooser keeps account allocations only. Every other mode also
    // keeps groups, unless the allocation settings are limited to accounts.
    return buildItems(accountFilterList, displayMode,
        displayMode == ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT ? FILTER : FILTER_SECONDARY_ADVISOR);
  }

  /** The chooser's groups of the accounts of the filter's ids (all where it is null or empty). */
  public static List<AllocationItem> createAccountAllocationGroupList(List<String> accountFilterList, ExpandableAllocationDisplayMode displayMode) {
    return buildChooserItems(accountFilterList, displayMode);
  }

  public static List<AllocationItem> buildAllItems(List<String> accountFilterList, final ExpandableAllocationDisplayMode displayMode) {
    return buildItems(accountFilterList, displayMode, null);
  }

  /**
   * Secondary choosers take the holder's secondary allocations and ignore accountFilterList for
   * the fetch. Other modes ask for allocations limited by that filter. The id filter is passed
   * down to the items only in the order-placement primary chooser; elsewhere each item gets an
   * empty list, so all of its sub-accounts stay visible.
   */
  public static List<AllocationItem> buildItems(List<String> accountFilterList, final ExpandableAllocationDisplayMode displayMode, ObjectFilter objectFilter) {
    AllocationDataHolder holder = ConnectionController.getInstance().getAllocationDataHolder();
    List<AllocationDetailsHolder> allocations = displayMode.isSecondaryChooser() ?
        holder.getSecondaryAllocations() :
        holder.getAllocations(accountFilterList);
    if (objectFilter != null) {
      allocations = ListUtils.filterList(allocations, objectFilter);
    }
    List<AllocationItem> result = new ArrayList<AllocationItem>();
    List<String> filterList = displayMode == ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT ? accountFilterList : Collections.<String>emptyList();
    for (AllocationDetailsHolder allocationDetail : allocations) {
      result.add(new AllocationItem(allocationDetail, displayMode, filterList));
    }
    return result;
  }

  // a single visible group is shown without its own header row
  public List<ExpandableAllocationBaseItem> getRootChildren() {
    return visibleItems.size() == 1
            ? visibleItems.get(0).getChildren()
            : visibleItems;
  }

  /**
   * If the current row count already fits in visibleRows, every visible group is expanded.
   * Otherwise only the group holding the selected item is expanded, and a selection that cannot be
   * found is just logged.
   */
  public void expandIfFits(int visibleRows) {
    if (getItemCount() <= visibleRows) {
      for (ExpandableAllocationBaseItem item : visibleItems) {
        item.setExpanded(true);
      }
    } else if (selectedItem != null) {
      ExpandableAllocationBaseItem parent = findParentOf(selectedItem);
      if (parent != null) {
        parent.setExpanded(true);
      } else {
        Logger2.err("ExpandableAllocationListAdapter.expandGroupWithSelectedItemOrAllIfCanFit: failed to find " + selectedItem);
      }
    }
  }

  public String getExpandedKeys() {
    StringBuilder expandedKeys = new StringBuilder();
    findExpandedKeys(visibleItems, expandedKeys);
    return expandedKeys.toString();
  }

  /**
   * Depth-first walk that appends each expanded expandable item's key before its descendants'
   * keys. Collapsed groups are skipped together with everything below them, e.g. expanded A
   * holding expanded B and collapsed C gives "A" SEPARATOR "B".
   */
  public final void findExpandedKeys(List<ExpandableAllocationBaseItem> items, StringBuilder expandedKeys) {
    for (ExpandableAllocationBaseItem item : items) {
      if (item.isExpandable() && item.isExpanded()) {
        if (expandedKeys.length() > 0) {
          expandedKeys.append(SEPARATOR);
        }
        expandedKeys.append(item.getKey());
        findExpandedKeys(item.getChildren(), expandedKeys);
      }
    }
  }

  public ExpandableAllocationBaseItem getItemAt(int position) {
    // Positions are counted over getRootChildren, the same rows that getItemCount counts.
    return findPositionedItem(getRootChildren(), position).item;
  }

  public AccountAllocationItem findInitialSelection(Account account) {
    return findSelectionIn(visibleItems, account);
  }

  /**
   * Depth-first search for the first leaf that is not a fetch-data row and whose account equals
   * account. It descends into groups whether or not they are expanded, and returns null when
   * nothing matches.
   */
  public final AccountAllocationItem findSelectionIn(List<ExpandableAllocationBaseItem> items, Account account) {
    AccountAllocationItem result = null;
    for (ExpandableAllocationBaseItem allocationItem : items) {
      if (allocationItem.isExpandable()) {
        AccountAllocationItem inChild = findSelectionIn(allocationItem.getChildren(), account);
        if (inChild != null) {
          result = inChild;
          break;
        }
      } else if (allocationItem.getItemType() != ExpandableAllocationBaseItem.ExpandableAllocationItemType.FETCH_DATA) {
        AccountAllocationItem accountAllocationItem = (AccountAllocationItem) allocationItem;
        if (StringUtils.safeEquals(accountAllocationItem.getAccount(), account)) {
          result = accountAllocationItem;
          break;
        }
      }
    }
    return result;
  }

  // returns {last counted position, position of the item or -1 if not found}
  public final int[] findSelectionPosition(List<ExpandableAllocationBaseItem> items, AccountAllocationItem expandableItem, int position) {
    // Integer.MIN_VALUE is only a placeholder; every return path overwrites the first slot.
    int[] result = {Integer.MIN_VALUE, -1};

    for (int i = 0; i < items.size(); i++) {
      // Each row takes the incoming counter plus one, so getSelectedPosition passes -1 to make the
      // first row 0.
      position += 1;
      ExpandableAllocationBaseItem item = items.get(i);
      if (!item.isExpandable()) {
        // Leaves are compared with equals, which checks the class and the key, i.e. the account
        // id.
        if (StringUtils.safeEquals((AccountAllocationItem) item, expandableItem)) {
          return new int[]{position, position};
        }
      } else if (item.isExpanded()) {
        int[] inChild = findSelectionPosition(item.getChildren(), expandableItem, position);
        if (inChild[1] != -1) {
          // When the item is found in a child list, both slots carry the position the child
          // reported.
          result[1] = result[0] = inChild[0];
          return result;
        }
        // When the item is not found, counting resumes after the last child row. For example, with
        // an expanded G holding two leaves and then a leaf L, starting at -1: G is 0, its children
        // are 1 and 2, and L is 3.
        position = inChild[0];
      }
    }
    result[0] = position;
    return result;
  }

  @Override public AllocationFilter getFilter() {
    return filter;
  }

  public ExpandableAllocationBaseItem getVisibleItem(int position) {
    return visibleItems.get(position);
  }

  public int getVisibleCount()  {
    return visibleItems.size();
  }

  /**
   * Returns the top-level visible group that holds searchItem either as a direct CHILD or as a
   * child of an EXPANDABLE child, compared with equals. Deeper levels are not searched, and null
   * means no such group exists.
   */
  public final ExpandableAllocationBaseItem findParentOf(ExpandableAllocationBaseItem searchItem) {
    for (int i = 0; i < visibleItems.size(); i++) {
      ExpandableAllocationBaseItem group = visibleItems.get(i);
      for (ExpandableAllocationBaseItem itemChild : group.getChildren()) {
        if (itemChild.getItemType() == ExpandableAllocationBaseItem.ExpandableAllocationItemType.CHILD) {
          if (searchItem.equals(itemChild)) {
            return group;
          }
        } else if (itemChild.getItemType() == ExpandableAllocationBaseItem.ExpandableAllocationItemType.EXPANDABLE) {
          for (ExpandableAllocationBaseItem nestedItemChild : itemChild.getChildren()) {
            if (searchItem.equals(nestedItemChild)) {
              return group;
            }
          }
        }
      }
    }
    return null;
  }

  public int countVisibleRows() {
    return countRows(visibleItems, true);
  }

  /**
   * With includeOnlyExpanded false, each item is one row and an expanded expandable item adds its
   * children's rows, which is the RecyclerView row count. With true, only non-expandable items are
   * counted and every group is descended regardless of expansion, giving the leaf total; e.g. two
   * groups of 3 and 4 accounts give 7.
   */
  public final int countRows(List<ExpandableAllocationBaseItem> items, boolean includeOnlyExpanded) {
    int count = 0;
    for (ExpandableAllocationBaseItem item : items) {
      if (!includeOnlyExpanded || !item.isExpandable()) {
        count++;
      }
      if (item.isExpandable() && (item.isExpanded() || includeOnlyExpanded)) {
        count += countRows(item.getChildren(), includeOnlyExpanded);
      }
    }
    return count;
  }

  public int getSelectedPosition() {
    // Returns -1 when nothing is selected or when the selection sits under a collapsed group.
    return selectedItem != null ? findSelectionPosition(getRootChildren(), selectedItem, -1)[1] : -1;
  }

  @NonNull
  public static ItemPosition findPositionedItem(@NonNull List<ExpandableAllocationBaseItem> items, int position) {
    ItemPosition result = new ItemPosition(null, position);
    for (int i = 0; i < items.size() && position > -1; i++) {
      ExpandableAllocationBaseItem group = items.get(i);
      result = new ItemPosition(group, --position);
      if (group.isExpandable() && group.isExpanded()) {
        ItemPosition child = findPositionedItem(group.getChildren(), position);
        result = child.item != null ? child : result;
        position = result.position;
      }
    }
    return result;
  }

  @Override public int getItemCount() {
    // Passing false makes this count the displayed rows rather than the leaves.
    return countRows(getRootChildren(), false);
  }

  @Override public int getItemViewType(int position) {
    // The view type is the enum ordinal: EXPANDABLE is 0, CHILD 1 and FETCH_DATA 2.
    return getItemAt(position).getItemType().ordinal();
  }

  public void notifySelectionChanged(AccountAllocationItem item) {
    if (listener != null) {
      listener.onItemSelected(item);
    }
  }

  public boolean expandMatching(String tokenizedGroupKeys) {
    // A null argument is treated as an empty string before splitting.
    List<String> groupKeys = StringFormat.split(StringUtils.notNull(tokenizedGroupKeys), SEPARATOR);
    return expand(visibleItems, groupKeys);
  }

  /**
   * Expands every expandable item whose key is listed, searching the whole tree, including under
   * collapsed groups. It returns true when at least one item was expanded. The recursive call
   * comes first in the OR, so that short-circuiting never skips a subtree after an earlier match.
   */
  public final boolean expand(List<ExpandableAllocationBaseItem> items, List<String> keys) {
    boolean allOrSome = false;
    for (ExpandableAllocationBaseItem item : items) {
      if (item.isExpandable()) {
        if (keys.contains(item.getKey())) {
          item.setExpanded(true);
          allOrSome = true;
        }
        allOrSome = expand(item.getChildren(), keys) || allOrSome;
      }
    }
    return allOrSome;
  }

  public AccountAllocationItem getSelectedItem() {
    return selectedItem;
  }

  /**
   * The listener is notified every time, even when the same item or null is set again.
   */
  public void setSelectedItem(AccountAllocationItem selectedItem) {
    this.selectedItem = selectedItem;
    notifySelectionChanged(selectedItem);
  }

  /**
   * Result of findPositionedItem: the item found, or null, and the counter left after reaching it.
   */
  public static class ItemPosition {
    public ExpandableAllocationBaseItem item;
    public int position;

    public ItemPosition(ExpandableAllocationBaseItem item, int position) {
      this.item = item;
      this.position = position;
    }
  }

  /**
   * query holds the last non-empty search, or null after an empty one, and stays null until a
   * search runs.
   */
  public static abstract class AllocationFilter extends Filter {
    public String query;

    public boolean hasQuery() {
      return StringUtils.isNotEmpty(query);
    }
  }

  /**
   * Replaces both lists and, if a search is active, re-runs it so that visibleItems ends up
   * filtered again. The filter runs asynchronously, so the unfiltered items are shown until
   * publishResults arrives.
   */
  public void setItems(List<? extends ExpandableAllocationBaseItem> items) {
    visibleItems.clear();
    synchronized (allItems) {
      allItems.clear();
      allItems.addAll(items);
    }
    visibleItems.addAll(items);
    if (filter.hasQuery()) {
      filter.filter(filter.query);
    }
    notifyDataSetChanged();
  }
}
