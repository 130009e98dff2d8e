/*
 * Keeps the current account's trades in one shared list that a subclass can show, fed by a trades
 * subscription made through the connection controller. subscribe clears the list, fires LOADING
 * and sends the request with m_responseListener. Each response is merged into m_trades inside a
 * runnable passed to postToUi, then UPDATE is fired. Listener events are also delivered through
 * postToUi. unsubscribe sends an UNSUBSCRIBE request and releases the subscription id once it
 * answers. Subclasses supply the trade type, error display and the UI posting.
 */
package amc.datamodel.trades;

import account.Account;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataFlags;

import app.trades.state.Order;
import app.trades.state.TradesResponse;
import app.trades.state.TradesResponseListener;
import app.trades.state.UnsubscribeRequest;

import atws.shared.util.ResultCallback;

import control.ConnectionController;
import control.LoginTelemetryManager;

import filters.SearchFilterFactory;

import java.util.ArrayList;
import java.util.List;

import tasks.NamedRunnable;

import utils.Logger;
import utils.Logger2;

public abstract class TradesDataModel {

  /**
   * getTrades returns this same object, and full refreshes clear and refill it in place, so
   * callers holding it see later merges.
   */
  public List<Order> m_trades = new ArrayList<>();
  public boolean m_loading;
  public SearchFilterFactory m_filter;
  /**
   * Holds the id returned by the latest requestPnl call; requestTrades hands the old id to sendFyi
   * before replacing it.
   */
  public String m_subscriptionId;
  /**
   * Set only once a request has actually been sent, so a subscribe made with no current account
   * can be retried later.
   */
  public boolean m_subscribed;
  public ResultCallback m_listener;
  public final Logger m_log = new Logger("TradesDataModel.");

  public final TradesResponseListener m_responseListener = new TradesResponseListener() {
    @Override public void onFailure(String errMsg) {
      // Failure sets m_loading to true as success does; only subscribe and the unsubscribe
      // callbacks set it back to false.
      m_loading = true;
      String msg = "requestTrades.fail: " + errMsg;
      m_log.warning(msg);
      showError(msg);
    }

    @Override public void onSuccess(final TradesResponse response) {
      if (m_log.extLogEnabled()) {
        m_log.debug("requestTrades.OK: " + response);
      }

      postToUi(new NamedRunnable("TradesTableModel.onTrades") {
        @Override public void run() {
          boolean fullRefresh = response.isFullRefresh();
          List<Order> trades = response.getTrades();
          // A full refresh replaces all contents; an incremental one only updates or adds, so
          // orders missing from it stay in the list.
          if (fullRefresh) {
            m_trades.clear(); // recreate list
            m_trades.addAll(trades);
            LoginTelemetryManager.getInstance().setScreenForReport("trades");
          } else {
            // incremental update
            List<Order> newTrades = new ArrayList<>();
            // Matching relies on Order.equals via indexOf; for example, [A, B] plus a response
            // [B', C] updates B from B' and appends C, giving [A, B, C].
            for (Order newOrder: trades) {
              int existingOrderIdx = m_trades.indexOf(newOrder);
              if (existingOrderIdx < 0) {
                newTrades.add(newOrder);
              } else {
                Order order = m_trades.get(existingOrderIdx);
                if (order != null) {
                  order.updateFrom(newOrder);
                }
              }
            }
            if (!Logger2.isEmpty(newTrades)) {
              // New orders are appended after the loop, in response order, so the indexOf lookups
              // during the loop only see the old entries.
              m_trades.addAll(newTrades);
            }
          }
          m_loading = true;
          // The event is posted again rather than delivered directly, so the listener runs after
          // this merge has finished.
          fireUpdate(TradesUpdateEvents.UPDATE);
        }
      });
    }
  };

  public static ConnectionController getController() {
    return ConnectionController.getInstance();
  }

  public void setModelListener(ResultCallback listener) {
    m_listener = listener;
  }

  public enum TradesUpdateEvents {
    CLEANUP,
    UPDATE,
    LOADING
  }

  public void clearTrades() {
    m_trades.clear();
    fireUpdate(TradesUpdateEvents.CLEANUP);
  }

  /**
   * The listener is read when the runnable runs, not when it is posted; if it is null then, the
   * event is dropped.
   */
  public void fireUpdate(final TradesUpdateEvents event) {
    postToUi(new NamedRunnable("TradesTableModel.fireTableChanged()") {
      @Override public void run() {
        if (m_listener != null) {
          m_listener.onResult(event);
        }
      }
    });
  }

  abstract public IntFlags getTradeType();

  /**
   * Returns false for an empty list and skips null entries and orders without a side.
   */
  public boolean hasShortTrades() {
    for (Order trades: m_trades) {
      if (trades != null && trades.hasSide() && trades.getSide() == 'S') {
        return true;
      }
    }
    return false;
  }

  public final void requestTrades(String acctId, MarketDataFlags dataType, int conIdFilter, String secTypeFilter, String underConIdFilter, long dateFilter, TradesResponseListener listener) {
    // On the first call m_subscriptionId is still null. Unsubscribe also passes through here, so
    // its request id replaces the active one.
    getController().sendFyi(m_subscriptionId);
    m_subscriptionId = getController().requestPnl(acctId, dataType, conIdFilter, secTypeFilter, underConIdFilter, dateFilter, listener);
  }

  public abstract void showError(String msg);

  public abstract void postToUi(Runnable runnable);

  /**
   * The filter is stored even while subscribed, but it is only read when a new request is made.
   */
  public void subscribe(SearchFilterFactory filterFactory) {
    m_filter = filterFactory;

    if (!m_subscribed) {
      m_loading = false;
      clearTrades();

      Account acct = getController().getCurrentAccount();
      if (acct != null) {
        // Falls back to the default filter when none was supplied.
        SearchFilterFactory f = (m_filter != null) ? m_filter : SearchFilterFactory.getDefault();

        fireUpdate(TradesUpdateEvents.LOADING);

        requestTrades(acct.getAccountId(),
            MarketDataFlags.fromTradeType(getTradeType()),
            f.getConIdFilter(),
            f.getSecTypeFilter(),
            f.getUnderConIdFilter(),
            f.getDateFilter(),
            m_responseListener);
        m_subscribed = true;
      }
    }
  }

  /**
   * @return the list of trades.
   */
  public List<Order> getTrades() {
    return m_trades;
  }

  public void unsubscribe() {
    if (m_subscribed) {

      // m_subscribed is cleared at the end of this block, before the callbacks run, so
      // finishUnsubscribe can tell whether a new subscribe started in between.
      requestTrades(null, MarketDataFlags.UNSUBSCRIBE, 0, null, null, Long.MAX_VALUE, new TradesResponseListener() {
        @Override public void onSuccess(TradesResponse response) {
          if (m_log.extLogEnabled()) {
            m_log.debug("requestTrades.unsubscribe.OK: " + response);
          }

          m_loading = false;
          finishUnsubscribe();
        }

        @Override public void onFailure(String errMsg) {
          m_loading = false;
          finishUnsubscribe();

          String msg = "unsubscribeTrades.fail: " + errMsg;
          m_log.err(msg);
          showError(msg);
        }

        // Runs on both success and failure; if a new subscribe has already started, its request
        // released this id.
        public final void finishUnsubscribe() {
          if (!m_subscribed) {
            // The id released here is the one returned for the UNSUBSCRIBE request, because
            // requestTrades stored it.
            getController().sendFyi(m_subscriptionId);
            m_subscriptionId = null;
          }
          getController().unsetCommand(new UnsubscribeRequest(null));
        }
      });

      m_subscribed = false;
    }
  }

  public boolean isLoading() {
    return m_loading;
  }
}
