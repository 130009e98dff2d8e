package atws.activity.portfolio;

import android.app.Activity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.app.R;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;

import app.layouts.TableRefreshHandler;

import app.resources2.ResourceStrings;

import utils.RepeatingTimer;

public abstract class PortfolioPullToRefresh extends TableRefreshHandler {
  public boolean refreshPending;

  public String refreshLabel = ResourceStrings.getString(R.string.PULL_DOWN_TO_REFRESH_SORT);
  public boolean sortRefreshed;

  public PortfolioPullToRefresh(OneWayScrollPaceableRecyclerView recyclerView,
      SwipeRefreshLayout swipeRefreshLayout) {
    super(recyclerView, swipeRefreshLayout);
  }

  @Override
  public void loadData() {
    refreshPending = true;
  }

  public String getRefreshLabel() {
    return refreshLabel;
  }

  public final void resetRefreshLabel() {
    if (getHostActivity() != null) {
      resetSortPreference();
      refreshLabel = ResourceStrings.getString(R.string.PULL_DOWN_TO_REFRESH_SORT);
    }
  }

  public final void postResetLabel() {
    if (getHostActivity() != null) {
      getHostActivity().runOnUiThread(this::resetRefreshLabel);
    }
  }

  public void resetSortPreference() {
    AppConfig.instance.setShowPortfolioPullDownBanner(false);
    refreshItemView();
  }

  public void onSortRefreshed() {
    sortRefreshed = true;
    setRefreshEnabled(true);
    // The "sort refreshed" label shows only when a pull is pending and the banner preference is
    // on. After 2000 ms the label resets, which also turns the preference off.
    if (isSortRefreshDone() && refreshPending) {
      refreshLabel = ResourceStrings.getString(R.string.SORT_REFRESHED);

      refreshItemView();
      RepeatingTimer.startDelayed("hide banner", 2000L, this::postResetLabel);
    }

    // The spinner stops and the pending flag clears even when no label is shown.
    stopRefreshing();
    refreshPending = false;
  }

  public boolean isSortRefreshDone() {
    return sortRefreshed && AppConfig.instance.isShowPortfolioPullDownBanner();
  }

  /** A sort of the table waits for a pull. */
  public boolean pending;

  public void setPending(boolean pending) {
    this.pending = pending;
  }

  /** The banner row's title: the refresh label. */
  public String titleText() {
    return getRefreshLabel();
  }

  /** The banner row is bound at the position: refreshItemView redraws that row. */
  public void bindRow(int position) {
    setItemIndex(position);
  }

  /** The banner shows while a sort waits for a pull, or while its "sort refreshed" label does, and the user keeps it on. */
  public boolean isExpanded() {
    return (pending || sortRefreshed) && AppConfig.instance.isShowPortfolioPullDownBanner();
  }

  /** The banner's button turns it off for good. */
  public void toggle() {
    resetSortPreference();
  }

  public abstract Activity getHostActivity();
}
