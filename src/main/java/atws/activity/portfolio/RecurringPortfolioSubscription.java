/*
 * Keeps a list of market data records for recently visited contracts and passes their updates to
 * the bound fragment. On resume and on result, refreshRecords is posted. It reloads the open
 * records from the recent-visited store, replaces the list when it differs, adds the record
 * listener and passes the matched records to cancelRecords. Closed records are dropped from the
 * list. Position selections from TradeLaunchpadDataManager are stored and forwarded on the UI
 * thread to the fragment's counter callback. Recurring-investment changes make the fragment update
 * its data, and onPause removes both listeners.
 */
package atws.activity.portfolio;

import atws.activity.base.FragmentHost;
import atws.app.TwsApp;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.recurringinvestment.RecurringUpdateListener;

import app.cache.records.ContractDateRecord;

import control.ConnectionController;
import control.ListenableSource;
import control.Record;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import portfolio.PortfolioListener;
import portfolio.RecentQuotesCounters;
import portfolio.TradeLaunchpadDataManager;

import app.recent.RecentVisitedHelper;

import records.RecordUpdatable;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

abstract public class RecurringPortfolioSubscription extends ActivityHost {
  /**
   * This is set from the fragment in onResult and cleared in onPreResult. While it is null,
   * selections are dropped.
   */
  public PositionCallback counterCallback;

  /**
   * The list is changed only in handleRecord and refreshRecords, and both run through post.
   */
  public final List<Record> recurringRecords = new ArrayList<>();

  public interface PositionCallback {
    void onPositionSelected(RecentQuotesCounters.CounterData counterData);
  }

  public final ListenableSource recordListener = new ListenableSource() {
    @Override
    public IntFlags getRecordSource() {
      // Every call builds a new IntFlags from createColumns.
      return createColumns();
    }

    @Override
    public void onRecord(Record record) {
      ListenableSource.super.onRecord(record);
      // Record callbacks go through post, so list changes and view updates follow the host's
      // task order rather than running inside the callback.
      post(() -> handleRecord(record));
    }

    private void handleRecord(Record record) {
      // If removeListener returns true for a closed record, that record alone is passed to
      // cancelRecords. Either way it is removed from the list and the view is updated.
      if (record.isClosed()) {
        if (record.removeListener(recordListener, true)) {
          cancelRecords(Collections.singletonList(record));
        }
        recurringRecords.remove(record);
        updateView();
      } else {
        final FragmentHost fragment = fragment();
        // Open-record updates reach the fragment only if it implements RecordUpdatable. Otherwise
        // they are ignored.
        if (fragment instanceof RecordUpdatable) {
          ((RecordUpdatable) fragment).updateFromRecord(record);
        }
      }
    }
  };


  public final RecurringUpdateListener recurringListener = this::onRecurringInvestmentChanged;
  public final PortfolioListener portfolioListener = new PortfolioListener() {

    @Override
    public void onUpdate(RecentQuotesCounters.CounterData aData) {
      // Both launchpad callbacks move their work to the UI thread.
      BaseTwsPlatform.runOnUiThread(() -> selectPosition(aData));
    }

    @Override
    public void onStatus(String aStatus) {
      BaseTwsPlatform.runOnUiThread(this::clearPosition);
    }

    public final void clearPosition() {
      // Only the callback is cleared here; selectedPosition keeps its old value, so
      // notifySelectedPosition would replay it.
      notifyCounterCallback(null);
    }

    public final void selectPosition(RecentQuotesCounters.CounterData aData) {
      notifyCounterCallback(aData);
      // The selection is stored after notifying, so onResult can replay it to a newly bound
      // fragment.
      selectedPosition = aData;
    }
  };

  public RecentQuotesCounters.CounterData selectedPosition;
  public final RecentVisitedHelper dataStore;

  public RecurringPortfolioSubscription(BaseSubscription.SubscriptionKey key) {
    super(key);
    dataStore = new RecentVisitedHelper(TwsApp.instance().getApplicationContext());
  }

  private static Record toRecord(ContractDateRecord aRecord) {
    return ConnectionController.getInstance().createRecordForConid(aRecord.getConidex());
  }

  public final void updateRecurringData() {
    // The cast requires the fragment to implement RecurringPortfolioCallbacks. A null fragment is
    // skipped.
    RecurringPortfolioCallbacks fragment = (RecurringPortfolioCallbacks) fragment();
    if (fragment != null) {
      fragment.updateRecurringInvestmentData();
    }
  }

  public List<Record> getRecords() {
    return recurringRecords;
  }

  public void cancelRecords(List aRecords) {
    // An empty list sends nothing.
    if (!aRecords.isEmpty()) {
      ConnectionController.getInstance().sendRecordList(aRecords);
    }
  }

  public final boolean matchesCancelFilter(Record aRecord) {
    return aRecord.removeListener(recordListener, true);
  }

  public final void cancelFilteredRecords() {
    // Only records for which removeListener returns true are passed on. The list itself is left
    // unchanged.
    cancelRecords(
        (List) recurringRecords.stream()
            .filter(this::matchesCancelFilter)
            .collect(Collectors.toList())
    );
  }

  public void notifySelectedPosition() {
    notifyCounterCallback(selectedPosition);
  }

  public final void notifyCounterCallback(RecentQuotesCounters.CounterData aData) {
    if (counterCallback != null) {
      counterCallback.onPositionSelected(aData);
    }
  }

  private void cancelMatchingRecords() {
    if (recurringRecords.isEmpty()) {
      return;
    }

    final List matched = new ArrayList();
    // The loop walks backwards, so matched holds records in reverse list order.
    for (int i = recurringRecords.size() - 1; i >= 0; i--) {
      Record record = (Record) recurringRecords.get(i);
      if (record.addListener(recordListener, true)) {
        matched.add(record);
      }
    }
    cancelRecords(matched);
  }

  public final void scheduleRefresh() {
    post(this::refreshRecords);
  }

  public final void refreshRecords() {
    List records = loadRecords();
    // The stored objects are replaced only when the loaded list differs. For example, stored [A,B]
    // and loaded [A,B,C] differ, so A and B go through cancelFilteredRecords and the list becomes
    // [A,B,C]. After that the listener is added to C, B and A in that order.
    if (!StringUtils.isEqual(recurringRecords, records)) {
      cancelFilteredRecords();
      recurringRecords.clear();
      recurringRecords.addAll(records);
    }
    cancelMatchingRecords();
    updateView();
  }

  public IntFlags createColumns() {
    return new IntFlags(
        MarketDataField.SYMBOL,
        MarketDataField.DESCRIPTION,
        MarketDataField.CHANGE,
        MarketDataField.CHANGE_PERCENT,
        MarketDataField.CLOSE,
        MarketDataField.BID,
        MarketDataField.ASK,
        MarketDataField.EXCHANGE,
        MarketDataField.CURRENCY
    );
  }

  public List loadRecords() {
    // Each stored entry becomes a record looked up by its conidex, and closed records are dropped.
    // The store is maintained and closed after being read.
    List records = (List) dataStore.getRecentRecords().stream()
        .map(RecurringPortfolioSubscription::toRecord)
        .filter(RecurringPortfolioSubscription::isOpenRecord)
        .collect(Collectors.toList());

    dataStore.maintainDb();
    dataStore.close();

    return records;
  }

  private static boolean isOpenRecord(Record aRecord) {
    return !aRecord.isClosed();
  }

  abstract public void updateView();

  @Override
  public void onPreResult(FragmentHost result) {
    super.onPreResult(result);
    // The callback is cleared after the base pre-result step, so no selection reaches the fragment
    // being unbound.
    counterCallback = null;
  }

  @Override
  public void onResume() {
    // The refresh is posted, not run inline.
    scheduleRefresh();
    TradeLaunchpadDataManager.getInstance().addListener(portfolioListener);
    RecurringInvestmentManager.getInstance().addListener(recurringListener);
  }

  @Override
  public void onResult(FragmentHost result) {
    super.onResult(result);
    scheduleRefresh();
    // The cast requires the new fragment to implement RecurringPortfolioCallbacks. The last
    // selection is replayed to it right away.
    counterCallback = ((RecurringPortfolioCallbacks) result).getCounterCallback();
    notifySelectedPosition();
  }

  @Override
  public void onPause() {
    // Cancellation is posted so it follows earlier posted refreshes. selectedPosition is cleared
    // at once, so the next onResult replays null.
    post(this::cancelFilteredRecords);
    TradeLaunchpadDataManager.getInstance().removeListener(portfolioListener);
    RecurringInvestmentManager.getInstance().removeListener(recurringListener);
    selectedPosition = null;
  }

  public final void onRecurringInvestmentChanged() {
    // Recurring-investment notifications are moved to the UI thread before the fragment is
    // touched.
    BaseTwsPlatform.runOnUiThread(this::updateRecurringData);
  }
}
