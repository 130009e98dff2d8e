/*
 * Shows a dialog for picking an account from the allocation tree, with a search box and a
 * remembered group expansion. The constructor reads its options from the Bundle, builds the items
 * for the display mode, wires the adapter, search and selection, restores expansion and scrolls to
 * the current selection. Choosing a different account notifies the host and may switch the active
 * account, then the dialog closes. Dismissing saves the expanded keys separately for primary and
 * secondary choosers. While the dialog is started, account changes redraw the list, and an
 * optional info dialog triggers reloads as its data arrives.
 */
package atws.shared.account;

import account.Account;
import account.AccountSelectionListener;
import account.AllocationDataHolder;
import account.AllocationInfoDialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.WindowManager;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.shared.app.ActivityAwareDialog;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.AccountChanger;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import java.util.List;

import resources.DimenRes;
import resources.LayoutIds;
import resources.ViewIds;

import app.resources2.ResourceStrings;

import text.StringUtils;

import utils.Logger2;

public class ExpandableAllocationDialog extends ActivityAwareDialog {

  /**
   * Bundle keys read by the constructor. Missing booleans default to true, except the header flag,
   * which Bundle.getBoolean leaves false.
   */
  public static String KEY_SEND_CHANGE_REQUEST = "send_account_change_request";
  public static String KEY_CHANGE_ACCOUNT = "change_account";
  public static String KEY_SELECTED_ALLOCATION_ID = "selected_allocation_id";
  public static String KEY_RESPECT_PRIVACY_MODE = "respect_privacy_mode";
  public static String KEY_SHOW_ALLOCATIONS_HEADER = "show_allocations_header";

  @NonNull public final ExpandableAllocationListAdapter adapter;
  @Nullable public final Account selectedAccount;
  @NonNull public final atws.shared.account.AccountSelectionListener host;
  @NonNull public final View hintView;
  public final boolean sendChangeRequest;
  public final boolean changeAccount;
  @NonNull public final SearchView searchView;
  @NonNull public final AccountSelectionListener accountListener = new AccountSelectionListener() {
    @Override
    public void accountSelected(Account account) {
      BaseTwsPlatform.runOnUiThread(adapter::notifyDataSetChanged);
    }
  };
  /**
   * A shared paint used only to measure a sample row height in computeVisibleRowCount.
   */
  public static TextPaint textPaint = new TextPaint();

  @NonNull public final ExpandableAllocationDisplayMode displayMode;
  @Nullable public AllocationInfoDialog infoDialog;

  public ExpandableAllocationDialog(@NonNull Context context, @NonNull Bundle info, @NonNull final atws.shared.account.AccountSelectionListener host) {
    super(context);
    this.host = host;
    sendChangeRequest = info.getBoolean(ExpandableAllocationDialog.KEY_SEND_CHANGE_REQUEST, true);
    changeAccount = info.getBoolean(ExpandableAllocationDialog.KEY_CHANGE_ACCOUNT, true);
    // Without an allocation id this stays null, and getSelectedAccount then falls back to the
    // global selection.
    this.selectedAccount = info.containsKey(KEY_SELECTED_ALLOCATION_ID)
        ? AllocationDataHolder.findAccount(info.getString(KEY_SELECTED_ALLOCATION_ID)) : null;
    displayMode = ExpandableAllocationDisplayMode.modeByName(info.getString("expandable_allocation_display_mode"));
    View view = getLayoutInflater().inflate(LayoutIds.expandable_allocation_dialog, null);
    setView(view);
    BaseUIUtil.setVisibleOrGone(getContentView().findViewById(ViewIds.allocations_header), info.getBoolean(KEY_SHOW_ALLOCATIONS_HEADER));
    RecyclerView accountsList = (RecyclerView) getContentView().findViewById(ViewIds.allocation_list);
    accountsList.setLayoutManager(new LinearLayoutManager(getContext()));
    hintView = getContentView().findViewById(ViewIds.allocation_hint);
    List<AllocationItem> allocationItems = ExpandableAllocationAdapter.buildAllItems(host.getAccountFilter(), displayMode);
    boolean respectPrivacyMode = info.getBoolean(KEY_RESPECT_PRIVACY_MODE, true);
    // The adapter runs this callback to rebuild its items from the current data holder.
    adapter = createAdapter(allocationItems, getSelectedAccount(), host, new Runnable() {
      @Override
      public void run() {
        reloadItems();
      }
    }, respectPrivacyMode);
    accountsList.setAdapter(adapter);
    // After each full data change with a search active, every visible group is expanded so that
    // matches show without a tap.
    adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override public void onChanged() {
        ExpandableAllocationAdapter.AllocationFilter filter = adapter.getFilter();
        if (adapter.getItemCount() > 0 && filter != null && filter.hasQuery()) {
          for (int i = 0; i < adapter.getVisibleCount(); i++) {
            adapter.getVisibleItem(i).setExpanded(true);
          }
        }
      }
    });
    adapter.setSelectionListener(new ExpandableAllocationAdapter.SelectionListener() {
      @Override public void onItemSelected(AccountAllocationItem item) {
        ExpandableAllocationDialog.this.onItemSelected(item);
      }
    });
    // This must run after the adapter is set up; the expansion it restores changes the row
    // positions that the scroll below depends on.
    restoreSavedExpansion();
    searchView = (SearchView) getContentView().findViewById(ViewIds.allocation_search);
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override public boolean onQueryTextSubmit(String query) {
        return false;
      }

      @Override public boolean onQueryTextChange(String newText) {
        adapter.getFilter().filter(StringUtils.notNull(newText).trim());
        return true;
      }
    });
    // countVisibleRows counts every leaf regardless of expansion, so the search box depends on the
    // number of accounts rather than on the rows shown.
    searchView.setVisibility(adapter.countVisibleRows() > ExpandableAllocationAdapter.SEARCH_THRESHOLD ? View.VISIBLE : View.GONE);
    int position = adapter.getSelectedPosition();
    if (position > -1) {
      accountsList.scrollToPosition(position);
    }
    // Resizing keeps the list above the soft keyboard while the user is searching.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    boolean showInfo = app().getSubscriptionManager().isAllocationInfoEnabled();
    hintView.setVisibility(showInfo ? View.VISIBLE : View.GONE);
    if (showInfo) {
      // Created only when allocation info is enabled; dismiss stops it.
      infoDialog = new AllocationInfoDialog("ExpandableAllocationDialog") {
        @Override
        public void onDataChanged() {
          refreshIfDialogVisible();
        }
      };
      infoDialog.start();
    }
  }

  public ExpandableAllocationListAdapter getAdapterInstance() {
    return adapter;
  }

  public final int computeVisibleRowCount() {
    // Height is a sample row laid out 300 pixels wide, plus the row padding twice. Screen height
    // is divided by it, e.g. a 2000 px screen with 40 px rows gives 50.
    StaticLayout layout = new StaticLayout("100000", textPaint, 300, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
    int height = layout.getHeight() + ResourceStrings.getDimension(DimenRes.allocation_row_padding) * 2;
    return BaseUIUtil.getDisplayMetrics(getContext()).heightPixels / height;
  }

  public final void refreshIfDialogVisible() {
    if (infoDialog != null) {
      // Items reload as soon as either part of the data is ready, but the hint is hidden only when
      // both are ready.
      if (infoDialog.isPrimaryDataReady() || infoDialog.isSecondaryDataReady()) {
        reloadItems();
        adapter.notifyDataSetChanged();
      }
      if (infoDialog.isPrimaryDataReady() && infoDialog.isSecondaryDataReady()) {
        hintView.setVisibility(View.GONE);
      }
    }
  }

  @Override public void onStart() {
    super.onStart();
    // The listener is registered only while the dialog is started; onStop removes it.
    app().addAccountListener(accountListener);
  }

  @Override public void onStop() {
    super.onStop();
    app().removeAccountListener(accountListener);
  }

  /**
   * Closes the dialog and notifies the host.
   */
  public final void closeAndNotify() {
    dismiss();
    host.onDialogClosed();
  }

  public ExpandableAllocationListAdapter createAdapter(List<AllocationItem> allocationItems, Account account,
      atws.shared.account.AccountSelectionListener host, Runnable refreshRunnable, boolean respectPrivacyMode) {
    return new ExpandableAllocationListAdapter(allocationItems, account, refreshRunnable, host.getAccountFilter(), respectPrivacyMode);
  }

  public final void onItemSelected(AccountAllocationItem item) {
    Account existingAccount = getSelectedAccount();
    Account account = item != null ? item.getAccount() : null;
    // Only a non-null account that differs from the current one is applied. Picking the current
    // account, or an item without an account, just closes the dialog.
    if (account != null && !StringUtils.safeEquals(existingAccount, account)) {
      maybeShowAccountInfo(account);
      host.onAccountSelected(account);
    }
    closeAndNotify();
  }

  public void maybeShowAccountInfo(Account account) {
    if (changeAccount) {
      // Changes the active account only when the Bundle allowed it, and passes on whether a change
      // request is sent.
      AccountChanger.changeAccount(account, sendChangeRequest, getContext());
    }
  }

  public final void reloadItems() {
    // Rebuilds the items from current data, updates the search visibility and re-applies the saved
    // expansion, because rebuilt items start collapsed.
    List<AllocationItem> allocationItems = ExpandableAllocationAdapter.buildAllItems(host.getAccountFilter(), displayMode);
    adapter.setItems(allocationItems);
    searchView.setVisibility(adapter.countVisibleRows() > ExpandableAllocationAdapter.SEARCH_THRESHOLD ? View.VISIBLE : View.GONE);
    restoreSavedExpansion();
  }

  public final void restoreSavedExpansion() {
    String expandedKeys = loadSavedExpandedGroups(displayMode.isSecondaryChooser());
    // Falls back to size-based expansion when nothing is saved or no saved key matches. Three rows
    // are held back, so a screen fitting 50 rows passes 47.
    if (StringUtils.isNullOrEmpty(expandedKeys) || !adapter.expandMatching(expandedKeys)) {
      int approximatedVisibleRows = computeVisibleRowCount();
      int possibleGroups = approximatedVisibleRows - 3;
      adapter.expandIfFits(possibleGroups);
    }
  }

  public static String loadSavedExpandedGroups(boolean isSecondary) {
    final PersistentStorage storage = UserPersistentStorage.getInstance();
    // A missing storage instance yields null keys, which restoreSavedExpansion treats like nothing
    // saved.
    final String keys = storage != null
        ? isSecondary ? storage.getSecondaryExpandedGroups() : storage.getExpandedGroups()
        : null;
    if (Logger2.isLogEnabled()) {
      if (!StringUtils.isNullOrEmpty(keys)) {
        Logger2.log(String.format("ExpandableAllocationDialog.getSavedExpandedGroups: restoring from %s to Allocations", keys));
      } else {
        Logger2.log(String.format("ExpandableAllocationDialog.getSavedExpandedGroups: failed to restore from %s.", keys));
      }
    }
    return keys;
  }

  public final void saveExpandedGroups(boolean isSecondary) {
    PersistentStorage storage = UserPersistentStorage.getInstance();
    if (storage != null) {
      if (isSecondary) {
        storage.setSecondaryExpandedGroups(adapter.getExpandedKeys());
      } else {
        storage.setExpandedGroups(adapter.getExpandedKeys());
      }
    }
  }

  /**
   * Stops the info dialog, releases the adapter and saves the expanded keys, so this session's
   * expansion is restored when the dialog opens next.
   */
  @Override public void dismiss() {
    super.dismiss();
    if (infoDialog != null) {
      infoDialog.stop();
    }
    if (adapter != null) {
      adapter.release();
    }
    saveExpandedGroups(displayMode.isSecondaryChooser());
  }

  @Nullable public Account getSelectedAccount() {
    return AccountChoicerView.getSelectedAccountOrGlobal(selectedAccount);
  }

  private static ConnectionController app() {
    return ConnectionController.getInstance();
  }
}
