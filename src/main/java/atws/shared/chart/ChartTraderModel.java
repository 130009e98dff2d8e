/*
 * Keeps the set of horizontal price lines a chart trading view shows (working orders, order-entry
 * prices, attached exit orders, a position line and price alerts) and turns touch gestures on them
 * into line moves and listener callbacks. Lines live in m_lines and are fed by syncWithOrdersModel
 * and onOrderUpdated for live orders, onOeChange for the order-entry ticket, syncFromExitTool for
 * attached profit-taker and stop orders, and updateAlerts for alert conditions. Changes are
 * announced through notifyListeners or notifyLineTouched, so ChartTraderListener instances can
 * redraw or react. onTouch routes down, move, pointer-up, up and cancel events through a shared
 * active pointer id and m_draggedLine. Price parsing, rounding and bounds go through one
 * PriceFormatter that is rebuilt whenever new price rules arrive, and an estimated price range,
 * requested once, is drawn as a shaded parabola.
 */
package atws.shared.chart;

import account.Account;

import alerts.AlertModel;
import app.alerts.AlertsSubscription;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.MotionEvent;

import atws.shared.activity.orders.AttachOrderHelper;
import atws.shared.activity.orders.OrderDataAccessor;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.orders.OrderStatus;
import atws.shared.util.BaseUIUtil;

import app.contracts.ConidExchange;
import app.contracts.SecType;

import control.ConnectionController;
import control.PriceRule;
import control.Record;
import control.Side;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.resources2.ResourceStrings;

import model2.ColumnModelBase;

import app.orders.BaseOrderRow;

import orders.IOrderListener;
import orders.OrderRecord3;
import orders.OrderRulesResponse;
import orders.OrderStatusSubscription;
import orders.OrderTypeToken;

import resources.StringIds;

import app.study.ChartContext;
import app.study.ChartSeries;
import study.IEstimatedPriceRangeProcessor;
import app.study.ValueAxis;

import app.tagging.FieldTags;

import text.BaseUtils;

import utils.Logger2;
import utils.NumberUtils;

public class ChartTraderModel {
  /**
   * Raised only while notifyLineTouched delivers a released-line callback; onOeChange returns
   * early while it is set, so order-entry updates caused by a listener's reaction do not rebuild
   * the price lines in the middle of that callback.
   */
  public boolean updatingLines;
  /**
   * Copy-on-write set, so fireListeners can iterate while a listener adds or removes itself during
   * its callback; adding the same listener twice has no effect.
   */
  public final Set<ChartTraderListener> listeners = new CopyOnWriteArraySet<ChartTraderListener>();
  /**
   * When true, isOrderOtherContract also rejects orders whose conid differs from the current
   * record's; when false any order carrying a conid and exchange is accepted.
   */
  public final boolean matchContractOnly;

  public ChartTraderModel(ChartView.Mode mode) {
    this(mode, false);
  }

  /**
   * Takes the alerts subscription from the connection controller once; updateAlerts and
   * unsubscribeAlerts use it later. The record, price rules and estimated range are still unset
   * here and arrive through later calls.
   */
  public ChartTraderModel(ChartView.Mode mode, boolean sameContractOnly) {
    m_mode = mode;
    matchContractOnly = sameContractOnly;
    m_dataService = ConnectionController.instance().alertsSubscription();
  }

  /**
   * The checks short-circuit in order (contract type, isSupportedContract, expiry), so
   * isSupportedContract never receives a null record from here.
   */
  public static boolean isTradable(final Record r) {
    if (r == null) {
      return false;
    }

    boolean isTradable =
            ChartTraderUtils.isO3TradableContractType(r) &&
            isSupportedContract(r) &&
            !r.isExpired();

    return isTradable;
  }

  /** The contract offers chart periods (the record's list of them is in and not empty). */
  public static boolean supportsChart(final Record r) {
    return r != null && r.chartPeriodsLoaded() && r.availableChartPeriods.length() > 0;
  }

  /**
   * Rejects combos, bonds, indexes, funds and contracts whose trading permission is not true; the
   * permission Boolean goes through Logger2.toBoolean with false as its fallback argument. The
   * record must be non-null, since conidExchange is read first.
   */
  public static boolean isSupportedContract(final Record r) {
    final ConidExchange conidExchange = r.conidExchange();

    final String type = r.secType();
    final Boolean tradingPermitted = r.isTradingAllowed();

    boolean isCombo = conidExchange.isCombo();
    final SecType secType = SecType.fromCode(type);
    final boolean isBond = SecType.BOND == secType;
    final boolean isIndex = SecType.INDEX == secType;

    if (isDebug()) {
      Logger2.debug("ChartTraderModel.isSupportedContract() isCombo=" + isCombo
          + "; isBond=" + isBond
          + "; isIndex=" + isIndex);
    }

    return !(isCombo || isBond || isIndex || secType == SecType.FUND || !Logger2.toBoolean(tradingPermitted, false));
  }

  /**
   * Adds the default limit line only while the chart trader is active.
   */
  public void autoAddLine() {
    addDefaultLineIfActive();
  }

  /**
   * Handles a status push for one order. Each existing order line with that id is refreshed when
   * its order type suits the mode; if none matches, a fixed, undimmed, non-editable line is built
   * and kept only when updateFromStatus reports true. Listeners are notified even for a null
   * subscription.
   */
  public void onOrderUpdated(final OrderStatusSubscription statusSubscription) {
    if (statusSubscription != null) {
      synchronized (m_lines) {
        final Long orderId = statusSubscription.orderId();

        boolean existingLineFound = false;
        final int linesNum = m_lines.size();
        // Several lines may share the id, so the loop does not stop at the first match.
        for (int i = 0; i < linesNum; i++) {
          final ChartTraderLine l = m_lines.get(i);
          if (l.lineType() == ChartTraderLineType.order &&
              BaseUtils.equal(l.orderId(), orderId)) {

            if (isOrderTypeSupported(statusSubscription.getOrderType())) {
              l.updateFromStatus(statusSubscription, m_priceRule);
            }

            existingLineFound = true;
          }
        }

        if (!existingLineFound) {
          final ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.order, orderId);
          line.setMovable(false);
          line.setEditable(false);
          line.setDimmed(false);

          if (line.updateFromStatus(statusSubscription, m_priceRule)) {
            m_lines.add(line);
          }
        }
      }
    }
    notifyListeners();
  }

  /**
   * fromCode may give null for an unknown code, which isOrderTypeSupportedByMode treats as
   * unsupported.
   */
  public final boolean isOrderTypeSupported(final String orderTypeStr) {
    final OrderTypeToken orderTypeToken = OrderTypeToken.fromCode(orderTypeStr);
    return isOrderTypeSupportedByMode(orderTypeToken);
  }

  public final boolean isOrderTypeSupportedByMode(final OrderTypeToken orderTypeToken) {
    return orderTypeToken != null && m_mode.supportOrderType(orderTypeToken);
  }

  public final boolean isOrderStatusSupported(final String status) {
    return m_mode.supportOrderStatus(status);
  }

  /**
   * Sends the estimate request at most once per model: m_estimatedPrice is set to the parsed last
   * price before the request goes out, and the outer guard skips every later call. The
   * availability flag must be exactly TRUE, so null counts as unavailable; a missing or unparsable
   * last price leaves m_estimatedPrice null so a later call can try again.
   */
  public final void requestEstimatedPriceRange() {
    if (m_estimatedPrice == null && BaseUtils.equal(m_estimatedPriceRangeAvailable, Boolean.TRUE)) {
      final String lastPriceStr = m_record.lastPrice();
      if (BaseUtils.isNotNull(lastPriceStr)) {
        final Double lastPrice = m_priceRule.parseRuleValue(lastPriceStr);
        if (lastPrice != null) {
          m_estimatedPrice = lastPrice;

          // request price estimations
          final String conid = m_record.conidEx();
          // The range is asked for ESTIMATE_WINDOW ahead of the current time.
          final long estimatedFor = System.currentTimeMillis() + ESTIMATE_WINDOW;

          Logger2.log("%%%  requestEstimatedPriceRange...", true);
          ConnectionController.instance().requestEstimatedPriceRange(new IEstimatedPriceRangeProcessor() {
            @Override
            public void fail(String errorCode) {
              Logger2.err("IEstimatedPriceRangeProcessor.fail: reason=" + errorCode);
            }

            @Override
            public void success(String minPriceStr, String maxPriceStr) {
              Logger2.debug("got requestEstimatedPriceRange: estMinPrice=" + minPriceStr + "; estMaxPrice=" + maxPriceStr);

              // drawParabola and getParabolaBounds need both bounds; if either fails to parse the
              // parabola stays hidden.
              m_estimatedPriceMin = m_priceRule.parseRuleValue(minPriceStr);
              m_estimatedPriceMax = m_priceRule.parseRuleValue(maxPriceStr);

              notifyListeners();
            }
          }, conid, estimatedFor);
        }
      }
    }
  }

  /**
   * Rebuilds order lines from the orders table. Existing order lines are matched by id to orders
   * of the same contract and then updated or dropped; orders left over become new lines, except
   * the order open in order entry. If the record is not tradable, every order line is removed
   * instead.
   */
  public void syncWithOrdersModel(final List<? extends ColumnModelBase> models,
                                   final PriceRule priceRule,
                                   final List alertsPrices,
                                   final List pricesTriggers) {
    if (priceRule != null) {
      m_priceRule = new PriceFormatter(priceRule, m_priceRule, alertsPrices, pricesTriggers);
    }

    final int linesNum = m_lines.size();
    final int modelsNum = models.size();

    // The formatter is already replaced before this early return, so new price rules take effect
    // even when there is nothing to sync.
    if (linesNum == 0 && modelsNum == 0) {
      return;
    }

    // Works on a copy so matched orders can be removed from it without touching the caller's list.
    final List<ColumnModelBase> ordersModels = new ArrayList<ColumnModelBase>(models);

    final boolean isDebug = isDebug();
    if (isDebug) {
      Logger2.debug("syncWithOrdersModel()" +
          " showLiveOrder=" + m_showLiveOrder +
          "; lines.num=" + linesNum +
          "; orders.num=" + modelsNum);
    }

    // With live orders hidden the copy is emptied, so every order line fails to match below and is
    // removed; m_orders is emptied as well, and getDisplayLines reads it whenever it is non-null.
    if (!m_showLiveOrder) {
      ordersModels.clear();
      m_orders.clear();
    }

    synchronized (m_lines) {
      final ListIterator<ChartTraderLine> it = m_lines.listIterator();

      if (isTradable(m_record)) {
        // update existing lines
        while (it.hasNext()) {
          final ChartTraderLine l = it.next();
          if (l.lineType() == ChartTraderLineType.order) {
            final Long existingOrderKey = l.orderId();

            // Stays true unless a same-contract order with this id has a supported status and
            // type; a missing match and an unsupported match both drop the line.
            boolean skipLine = true;
            final int ordersNum = ordersModels.size();
            for (int i = 0; i < ordersNum; i++) {
              final OrderRecord3 model = ((BaseOrderRow) ordersModels.get(i)).orderRecord();
              if (!isOrderOtherContract(model, m_record) && existingOrderKey.equals((Long) model.getOrderId())) {

                final String status = model.getStatus();
                // Removing the matched order marks it as handled, so the creation loop does not
                // add a second line for it; the break right after keeps the index loop from
                // running past the shortened list.
                ordersModels.remove(i);

                if (isOrderStatusSupported(status) && isOrderTypeSupported(model.getOrderType())) {
                  skipLine = false;
                  l.updateFromOrder(model, m_priceRule, m_record);

                  if (isDebug) {
                    Logger2.debug(" updated existing ChartTraderLine: " + l);
                  }
                }
                break;
              }
            }

            if (skipLine) {
              if (isDebug) {
                Logger2.debug(" existing line does not correspond to any displayable order - removing line: " + l);
              }
              // Also removed from m_orders so a display list set through setOrders stops showing
              // it.
              it.remove();
              m_orders.remove(l);
            }
          }
        }

        // create new lines for new orders
        final boolean movableOrderLines = m_mode.isMovableOrderLines();
        // Whatever remains in the copy had no matching line and is a candidate for a new one.
        final int ordersNum = ordersModels.size();
        for (int i = 0; i < ordersNum; i++) {
          final BaseOrderRow ordersModel = (BaseOrderRow) ordersModels.get(i);
          final OrderRecord3 model = ordersModel.orderRecord();

          if (isOrderOtherContract(model, m_record)) {
            continue;
          }

          final Long orderKey = (Long) model.getOrderId();
          // The order being edited is shown through its order-entry price lines from onOeChange,
          // so no separate order line is made for it.
          if (!BaseUtils.equal(orderKey, m_editedOrderId)) {
            final String status = model.getStatus();
            final String orderTypeStr = model.getOrderType();
            final OrderTypeToken orderTypeToken = OrderTypeToken.fromCode(orderTypeStr);
            if (isDebug) {
              Logger2.debug("  orderType=" + orderTypeStr +
                  "; orderTypeToken: " + orderTypeToken +
                  "; orderStatus=" + status
              );
            }

            if (orderTypeToken != null && isOrderTypeSupportedByMode(orderTypeToken) && isOrderStatusSupported(status)) {
              final ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.order, orderKey);
              line.setMovable(movableOrderLines);
              line.setEditable(movableOrderLines);
              final ChartView.Mode mode = m_mode;
              // By operator precedence the line is dimmed in price-select mode, or in chart-trader
              // mode while the chart trader is active; updateOrderLinesState applies the same
              // active-case rule when the flag later changes.
              line.setDimmed(mode == ChartView.Mode.priceSelect || mode == ChartView.Mode.chartTrader && chartTraderActive);

              if (line.updateFromOrder(model, m_priceRule, m_record)) {
                m_lines.add(line);

                if (isDebug) {
                  Logger2.debug(" added new ChartTraderLine: " + line);
                }
              } else if (isDebug) {
                Logger2.debug(" ignored ChartTraderLine for order: " + ordersModel);
              }
            }
          } else {
            if (isDebug) {
              Logger2.debug("   exclude currently edited order: orderId=" + orderKey);
            }
          }
        }
      } else {
        // Non-tradable contract: only order lines are removed; price, alert, attach and position
        // lines stay.
        while (it.hasNext()) {
          final ChartTraderLine l = it.next();
          if (l.lineType() == ChartTraderLineType.order) {
            if (isDebug) {
              Logger2.debug("contract type does not support order line, removing line: " + l);
            }
            it.remove();
            m_orders.remove(l);
          }
        }
      }

    }

    notifyListeners();
  }

  /**
   * Re-reads the record's estimated-range flag and returns true, notifying listeners, only when it
   * changed. A change to FALSE also switches the mode to exitStrategyNoParabola. Every call then
   * tries requestEstimatedPriceRange, which does nothing unless the flag is TRUE and no estimate
   * exists yet.
   */
  public boolean updateEstimatedPriceRangeAvailable() {
    boolean res = false;
    final Boolean isAvailable = m_record.estimatedPriceRangeAvailable();
    if (!BaseUtils.equal(m_estimatedPriceRangeAvailable, isAvailable)) {
      m_estimatedPriceRangeAvailable = isAvailable;

      Logger2.log("estimatedPriceRangeAvailable changed: " + isAvailable, true);
      if (BaseUtils.equal(isAvailable, Boolean.FALSE)) {
        m_mode = ChartView.Mode.exitStrategyNoParabola;
        Logger2.log("set chart mode to exitStrategyNoParabola", true);
      }
      res = true;
      notifyListeners();
    }
    requestEstimatedPriceRange();
    return res;
  }

  /**
   * setChartTraderActive adds or removes the contract price line and restyles order lines before
   * listeners are told.
   */
  public void toggleChartTrader() {
    setChartTraderActive(!chartTraderActive);
    notifyListeners();
  }

  /**
   * Unsubscribes only after initAlertListener has stored a listener.
   */
  public void unsubscribeAlerts() {
    if (m_alertListener != null) {
      Logger2.debug("unsubscribeForAlerts...");
      m_dataService.unsubscribe();
    }
  }

  /**
   * Anchors the parabola at the last bar the first time a chart context is seen; later calls keep
   * that index even as bars are added.
   */
  public final void initParabolaStartIndex(final ChartContext context) {
    if (m_parabolaStartTickIndex == null) {
      m_parabolaStartTickIndex = context.size() - 1;
    }
  }

  public PriceFormatter getPriceRule() {
    return m_priceRule;
  }

  /**
   * Returns the live field, not a copy.
   */
  public List getOrders() {
    return m_orders;
  }

  /**
   * Changes what getDisplayLines shows; null makes it fall back to m_lines.
   */
  public void setOrders(final List<ChartTraderLine> orders) {
    m_orders = orders;
  }

  public void setShowLiveOrder(final boolean showLiveOrder) {
    m_showLiveOrder = showLiveOrder;
  }

  /**
   * The account argument is not read; a fresh listener is stored each time.
   */
  public void initAlertListener(final Account account) {
    m_alertListener = new AlertListener();
  }

  /**
   * Turns alert id changes into alert lines through updateAlerts, then notifies the model's
   * listeners.
   */
  public class AlertListener implements IOrderListener {

    @Override
    public void requestFailed(final String message) {
      Logger2.err("AlertListener.requestFailed() message=" + message);
    }

    @Override
    public void ordersChanged(List ordersKeys, final boolean isSnapshot) {
      if (isDebug()) {
        Logger2.debug("AlertListener.ordersChanged() isSnapshot=" + isSnapshot + "; orderIds=" + ordersKeys);
      }

      updateAlerts(ordersKeys, isSnapshot);
      notifyListeners();
    }
  }

  /**
   * Called with both arguments null for general redraws and drag cancels, and with the released
   * line and its MotionEvent when a line is let go.
   */
  public interface ChartTraderListener {
    void onLineChanged(ChartTraderLine line, MotionEvent event);
  }

  public static boolean isDebug() {
    return s_debug;
  }

  /**
   * Maps each price type of the order type to a field tag: stop and trigger lines give the
   * stop-price tag, limit and price-cap lines the limit-price tag. For example STP_LMT yields the
   * stop tag then the limit tag; an order type missing from linePriceTypes yields an empty list.
   */
  public static ArrayList getOrderLineIcons(final OrderTypeToken orderTypeToken) {
    final List<ChartTraderLinePriceType> types = getLinePriceTypes(orderTypeToken);
    final ArrayList res = new ArrayList();

    if (types != null) {
      for (ChartTraderLinePriceType type : types) {
        switch (type) {
          case stop:
            res.add(FieldTags.STOP_PRICE);
            break;
          case limit:
            res.add(FieldTags.LIMIT_PRICE);
            break;
          case trigger:
            res.add(FieldTags.STOP_PRICE);
            break;
          case priceCap:
            res.add(FieldTags.LIMIT_PRICE);
            break;
        }
      }
    }
    return res;
  }

  /**
   * Null for order types with no entry; the first element is the primary line's type.
   */
  public static List<ChartTraderLinePriceType> getLinePriceTypes(final OrderTypeToken orderTypeToken) {
    return linePriceTypes.get(orderTypeToken);
  }

  public static boolean isCancellable(final String status) {
    return OrderStatus.cancellationAllowed(status) && !OrderStatus.isInactive(status);
  }

  /**
   * FILLED is matched by text through BaseUtils.sameText.
   */
  public static boolean isCancellableOrFilled(final String status) {
    return isCancellable(status) || BaseUtils.sameText(status, OrderStatus.FILLED.getId());
  }

  public static boolean hasLinePriceTypes(final OrderTypeToken ot) {
    return linePriceTypes.containsKey(ot);
  }

  /**
   * Adds a focused primary limit line with Side.none at a guessed price, only if no such contract
   * price line exists yet; order lines are reset first. Returns false when the line exists already
   * or no price can be guessed from last, close or the y axis.
   */
  public final boolean addDefaultLimitLine() {
    final ChartTraderLine contractLineObj = findPriceLineForContract();
    if (contractLineObj == null) {

      final Side side = Side.none;
      final Double price = guessPrice(true, side);
      if (price != null) {
        resetOrderLines();

        final ChartTraderLine contractLine = createPriceLine(side, ChartTraderLinePriceType.limit, price, true, false);
        contractLine.setFocused(true);

        return true;
      }
    }
    return false;
  }

  /**
   * Removes Attach/Position lines and returns their previous focus state per line price type.
   */
  public final Map<ChartTraderLinePriceType, Boolean> removeAttachAndPositionLines() {
    // Keyed by price type, so when two removed lines share a type the later one's focus wins.
    final Map<ChartTraderLinePriceType, Boolean> previousVisibility = new HashMap<>();

    // Not synchronized itself; syncFromExitTool calls it while holding the m_lines lock.
    final ListIterator<ChartTraderLine> it = m_lines.listIterator();
    while (it.hasNext()) {
      final ChartTraderLine l = it.next();
      final ChartTraderLineType lineType = l.lineType();

      if (lineType == ChartTraderLineType.attach_order || lineType == ChartTraderLineType.position) {
        it.remove();
        final boolean isFocused = l.isFocused();
        previousVisibility.put(l.linePriceType(), isFocused);
      }
    }
    return previousVisibility;
  }

  /**
   * Reports whether a line was actually added, so onChartResponse can notify only then.
   */
  public final boolean addDefaultLineIfActive() {
    boolean res = false;
    if (chartTraderActive) {
      res = addDefaultLimitLine();
    }
    return res;
  }

  public void removeListener(final ChartTraderListener l) {
    listeners.remove(l);
  }

  /**
   * Goes through the current PriceFormatter, which each rule update replaces.
   */
  public double applyPriceRule(final double price) {
    return m_priceRule.roundPrice(price);
  }

  public String formatPrice(final double price) {
    return m_priceRule.formatPrice(price);
  }

  /**
   * Removes from both sources getDisplayLines may read, so neither keeps the line.
   */
  public final void removeLine(final ChartTraderLine line) {
    synchronized (m_lines) {
      m_lines.remove(line);
      m_orders.remove(line);
    }
  }

  /**
   * Consumes one-shot focus requests from attached orders: a profit taker maps to the limit type
   * and any other attach to stop, and each type already in the map becomes true only if it is that
   * type. Types missing from the map are not added. Example: {limit: true, stop: false} with a
   * stop request becomes {limit: false, stop: true}.
   */
  public final void updateAttachVisibility(final Map<ChartTraderLinePriceType, Boolean> previousVisibility, final List<AttachOrderHelper> attachOrders) {
    final int attachOrdersNum = attachOrders.size();
    for (int j = 0; j < attachOrdersNum; j++) {
      final AttachOrderHelper attach = attachOrders.get(j);
      if (attach.getAttachedOrder() != null && attach.isFocusRequested()) {
        attach.setFocusRequested(false);

        final ChartTraderLinePriceType linePriceType = attach.isProfitTaker() ? ChartTraderLinePriceType.limit : ChartTraderLinePriceType.stop;

        for (ChartTraderLinePriceType plt : previousVisibility.keySet()) {
          previousVisibility.put(plt, BaseUtils.equal(linePriceType, plt));
        }
      }
    }
  }

  /**
   * Rebuilds the exit-strategy lines from the exit tool: old attach and position lines are removed
   * with their focus remembered, a position line is added for an unplaced parent, and each
   * supported attached order gets a limit or stop line bounded by the parent price. For an
   * unplaced parent the limit and stop lines are then kept on their proper sides of each other.
   * Listeners are notified on every path, including the error ones.
   */
  public void syncFromExitTool(final List<AttachOrderHelper> attachOrders, final OrderDataAccessor parentOrder) {
    // draw returns early while m_side is null, so this assignment is what lets the parabola
    // appear.
    m_side = Side.fromCode(parentOrder.side());
    m_newOrder = false;
    requestEstimatedPriceRange();

    final String parentPriceStr = parentOrder.getPrice();
    if (BaseUtils.isNotNull(parentPriceStr)) {
      if ((m_parentPrice = m_priceRule.parseRuleValue(parentPriceStr)) != null) {
        synchronized (m_lines) {
          final Map<ChartTraderLinePriceType, Boolean> previousVisibility = removeAttachAndPositionLines();

          // A parent without an order id counts as unplaced: only then is the position line added
          // and the limit/stop pair adjusted, while applyParentPriceBounds clamps against the
          // parent price only for placed parents.
          final boolean newOrder = parentOrder.orderId() == null;
          m_newOrder = newOrder;
          if (newOrder) {
            final String averagePriceStr = parentOrder.averagePrice();
            if ((m_positionAveragePrice = m_priceRule.parseRuleValue(averagePriceStr)) != null) {
              addPositionLine(parentOrder, averagePriceStr);
            }
          }

          updateAttachVisibility(previousVisibility, attachOrders);

          for (final AttachOrderHelper attach : attachOrders) {
            final OrderRecord3 order = attach.getAttachedOrder();
            if (order != null) {
              Long orderKey = (Long) order.getOrderId();
              // Unplaced attached orders get a fresh negative temporary id from the shared
              // counter.
              if (orderKey == null) {
                orderKey = s_nextTempId;
                s_nextTempId -= 1L;
              }

              final OrderTypeToken orderTypeToken = OrderTypeToken.fromCode(order.getOrderType());
              if (orderTypeToken != null && AttachOrderHelper.isSupportedForAttach(orderTypeToken)) {
                final ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.attach_order, orderKey);
                if (line.updateFromOrder(order, m_priceRule, m_record)) {
                  final ChartTraderLinePriceType linePriceType = attach.isProfitTaker() ? ChartTraderLinePriceType.limit : ChartTraderLinePriceType.stop;
                  line.setLinePriceType(linePriceType);
                  // Labels are blanked; attach lines are told apart by their price type.
                  line.setLabel("");
                  line.setDescription("");
                  applyParentPriceBounds(line);

                  // Focus is restored per price type from before the rebuild, after
                  // updateAttachVisibility may have moved it to the requested attach.
                  final Boolean wasFocused = previousVisibility.get(linePriceType);
                  line.setFocused(wasFocused != null && wasFocused);
                  m_lines.add(line);
                }
              }
            }
          }

          if (m_newOrder) {
            adjustLimitStopLines();
          }
        }
      } else {
        // Reached when the parent price string exists but does not parse, leaving m_parentPrice
        // null.
        Logger2.err("syncFromExitTool: null parentPriceStr for string '" + parentPriceStr + "'");
      }
    } else {
      // Cleared so bounds from an earlier parent do not linger.
      m_parentPrice = null;
      Logger2.err("syncFromExitTool: no CalculatedDominantPrice for parentOrder");
    }
    notifyListeners();
  }

  /**
   * Replays the last order-entry state with no edited id and no new rules, rebuilding the price
   * lines once the chart is ready; does nothing until onOeChange has stored a holder.
   */
  public final void syncWithOrderEntry() {
    if (isDebug()) {
      Logger2.debug(" sync with OE after getting chart response: m_dataHolder=" + m_dataHolder);
    }
    final OrderEntryDataHolder dataHolder = m_dataHolder;
    if (dataHolder != null) {
      onOeChange(dataHolder, null, null);
    }
  }

  /**
   * onOeChange notifies on its own, so a second notification is sent only when the default line
   * was added.
   */
  public void onChartResponse() {
    syncWithOrderEntry();
    if (addDefaultLineIfActive()) {
      notifyListeners();
    }
  }

  /**
   * Rebuilds the price lines from the order-entry ticket. The holder and price rules are stored
   * first; the update is then ignored without a rule set or while a released line is being
   * reported. All price lines are dropped and one line per price type of the order type is created
   * from entered or guessed prices, keeping the focused type when the order type is unchanged.
   */
  public void onOeChange(final OrderEntryDataHolder dataObj,
                         final Long editedOrderId,
                         final OrderRulesResponse orderRules) {

    m_dataHolder = dataObj;

    final PriceRule priceRule = dataObj.getRuleSet();
    if (priceRule != null) {
      m_priceRule = new PriceFormatter(priceRule, m_priceRule);
    }

    if (orderRules != null) {
      setOrderRules(orderRules);
    }

    final boolean isDebug = isDebug();

    if (priceRule == null) {
      if (isDebug) {
        Logger2.warning("ChartTraderModel.onOeChange() IGNORED - since priceRule==null");
      }
      return;
    }

    if (updatingLines) {
      return;
    }

    // remove obsolete lines if needed
    if (m_editedOrderId == null && editedOrderId != null) {
      synchronized (m_lines) {
        final ListIterator<ChartTraderLine> it = m_lines.listIterator();
        while (it.hasNext()) {
          final ChartTraderLine l = it.next();

          if (BaseUtils.equal(l.orderId(), editedOrderId)) {
            it.remove();
          }
        }
      }
      m_editedOrderId = editedOrderId;
    }

    // update lines from OE
    final ChartTraderLine currentFocusedLine = findFocusedLine();
    final ChartTraderLinePriceType currentLinePriceType = currentFocusedLine != null ? currentFocusedLine.linePriceType() : null;

    removePriceLines();

    final Object limitPrice = dataObj.limitPrice();
    final Object stopPrice = dataObj.stopPrice();
    final Object triggerPrice = dataObj.triggerPrice();
    final Object readOnlyPriceCap = dataObj.priceCap();

    final char cob_side = dataObj.side();
    final Side side = Side.fromCode(cob_side);
    final OrderTypeToken orderTypeToken = dataObj.getOrderTypeToken();

    if (isDebug) {
      Logger2.debug("ChartTraderModel.onOeChange()" +
          " limitPriceObj=" + limitPrice +
          "; stopPriceObj=" + stopPrice +
          "; triggerPriceObj=" + triggerPrice +
          "; priceCapObj=" + readOnlyPriceCap +
          "; sideChar=" + cob_side +
          "; side=" + side +
          "; orderTypeToken=" + orderTypeToken +
          "; focusedLinePriceType=" + currentLinePriceType +
          "; focusedLine=" + currentFocusedLine
      );
    }

    final boolean orderTypeChanged = m_lastOrderType != orderTypeToken;
    m_lastOrderType = orderTypeToken;

    final List<ChartTraderLinePriceType> linePriceTypes = getLinePriceTypes(orderTypeToken);
    if (isDebug) {
      Logger2.debug(" linePriceTypes=" + linePriceTypes);
    }

    if (linePriceTypes != null) {
      // determine the line to focus
      ChartTraderLinePriceType firstLinePriceType;
      // Example: STP_LMT with a focused limit line and the same order type as last time keeps
      // limit focused; right after switching from LMT to STP_LMT, stop, first in the list, is
      // focused.
      if (orderTypeChanged || currentLinePriceType == null) {
        firstLinePriceType = linePriceTypes.get(0);

        if (isDebug) {
          Logger2.debug(" autofocus primary line: " + firstLinePriceType);
        }
      } else {
        firstLinePriceType = currentLinePriceType;
      }

      final int linePriceTypesNum = linePriceTypes.size();
      // create lines in reverse order, primary line last
      for (int i = linePriceTypesNum - 1; i >= 0; i--) {
        Double linePrice;
        final boolean isPrimary = i == 0;

        final ChartTraderLinePriceType linePriceType = linePriceTypes.get(i);
        // The casts expect the holder to return Double or null for these prices.
        switch (linePriceType) {
          case limit:
            linePrice = (Double) limitPrice;
            break;
          case stop:
            linePrice = (Double) stopPrice;
            break;
          case trigger:
            linePrice = (Double) triggerPrice;
            break;
          case priceCap:
            linePrice = (Double) readOnlyPriceCap;
            break;
          default:
            linePrice = null;
            break;
        }

        if (isDebug) {
          Logger2.debug("  linePriceType=" + linePriceType + "; linePrice=" + linePrice);
        }

        boolean guessedPrice = false;
        // A missing or no-value price is guessed: the primary line gets the market price and the
        // others a price shifted toward the axis edge for the side; such lines are flagged as
        // guessed until the user drags them.
        if (isInvalidPrice(linePrice)) {
          final Double guessedLinePrice = guessPrice(i == 0, side);
          if (guessedLinePrice != null) {
            linePrice = guessedLinePrice;
            guessedPrice = true;
          }
        }

        if (!isInvalidPrice(linePrice)) {
          final ChartTraderLine draggedLine = m_draggedLine;
          // The dragged line was removed with the other price lines; the same instance is put back
          // instead of a new one so the drag in progress continues on it. It skips the focus step
          // below.
          if (draggedLine != null && draggedLine.linePriceType() == linePriceType) { // keep current dragged line
            synchronized (m_lines) {
              m_lines.add(m_draggedLine);
            }

            if (isDebug) {
              Logger2.debug("       re-add dragged line " + m_draggedLine);
            }
          } else {
            final ChartTraderLine orderLine = createPriceLine(side, linePriceType, linePrice, isPrimary, guessedPrice);

            if (firstLinePriceType == linePriceType) {
              orderLine.setFocused(true);
            }

            if (isDebug) {
              Logger2.debug("       add line " + orderLine);
            }
          }
        }
      }
      notifyListeners();
    } else {
      // Price lines were already removed, and listeners are not notified on this path.
      Logger2.err("unsupported ChartTraderLineOrderType: orderTypeToken=" + orderTypeToken);
    }
  }

  /**
   * Both null and PriceRule's no-value marker count as invalid.
   */
  public final boolean isInvalidPrice(final Double price) {
    return Logger2.isNull(price) || PriceRule.isNoValue(price);
  }

  public void setOrderRules(final OrderRulesResponse response) {
    m_priceRule = new PriceFormatter(response, m_priceRule);
  }

  /**
   * Copies under the lines lock; a non-null m_orders wins over m_lines even when it is empty.
   */
  public final List<ChartTraderLine> getDisplayLines() {
    synchronized (m_lines) {
      final List<ChartTraderLine> l = m_orders != null ? m_orders : m_lines;
      return new ArrayList<ChartTraderLine>(l);
    }
  }

  public List<ChartTraderLine> getLinesCopy() {
    synchronized (m_lines) {
      return new ArrayList<ChartTraderLine>(m_lines);
    }
  }

  /**
   * The lines and focused line come from one snapshot, and the masked action picks the handler;
   * moves are ignored without a down point. The result tells the view whether the event was
   * consumed.
   */
  public boolean onTouch(final MotionEvent event,
                         final PointF downPoint) {
    final int x = (int) event.getX();
    final int y = (int) event.getY();

    final boolean isDebug = isDebug();
    if (isDebug) {
      Logger2.debug("onTouchChartTrader x=" + x + "; y=" + y + "; downPoint=" + downPoint + "; event=" + event);
    }

    final List<ChartTraderLine> displayLines = getDisplayLines();
    final ChartTraderLine currentFocusedLine = findFocusedLine(displayLines);

    if (isDebug) {
      Logger2.debug(" currentFocusedLine=" + currentFocusedLine);
    }

    boolean res = false;

    final int action = event.getActionMasked();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        res = processTouchDown(event, currentFocusedLine, displayLines);
        break;
      case MotionEvent.ACTION_MOVE:
        if (downPoint != null) {
          res = processTouchMove(event, downPoint, currentFocusedLine, displayLines);
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        res = processPointerUp(event);
        break;
      case MotionEvent.ACTION_UP:
        res = processTouchUp(event, downPoint, currentFocusedLine, displayLines);
        break;
      case MotionEvent.ACTION_CANCEL:
        cancelDrag(currentFocusedLine);
        break;
    }
    return res;
  }

  public ChartView.Mode getMode() {
    return m_mode;
  }

  /**
   * In price-select mode an empty line set is rebuilt from order entry once the axis exists, since
   * guessPrice falls back to the axis midpoint when the record has no price.
   */
  public void setYScaler(final ValueAxis scaler) {
    yScaler = scaler;
    if (m_mode == ChartView.Mode.priceSelect && m_lines.isEmpty()) {
      syncWithOrderEntry();
    }
  }

  public long getBarWidth() {
    return m_barWidth;
  }

  /**
   * Also the divisor guessPrice uses to turn y-axis values into prices.
   */
  public void setBarWidth(final long barWidth) {
    m_barWidth = barWidth;
  }

  /**
   * Draws a vertical marker at the parabola's start bar, then the parabola; nothing is drawn until
   * both an estimated price and a side exist.
   */
  public void draw(final Canvas canvas,
                   final Paint fillPaint,
                   final Paint strokePaint,
                   final ChartSeries series,
                   final ChartContext data,
                   final ChartTraderStyle style) {

    if (m_estimatedPrice == null || m_side == null) {
      return;
    }

    initParabolaStartIndex(data);
    final long scale = data.scale();

    final ValueAxis xScaler = series.getCursor();
    final float startX = xScaler.indexToPixel(m_parabolaStartTickIndex.intValue());
    final ValueAxis yScaler = series.getData();

    final int maxX = series.getRight();
    final int maxY = series.getTop();
    final int minY = series.getBottom();

    final Path p = new Path();
    p.moveTo(startX, maxY);
    p.lineTo(startX, minY);
    canvas.drawPath(p, strokePaint);

    drawParabola(canvas, fillPaint, style, scale, xScaler, yScaler, maxX);
  }

  /**
   * Draws the estimated range as a parabola opening to the right from the start bar. At t half-bar
   * steps the upper price is est + (max − est)·sqrt(t / n) and the lower est − (est − min)·sqrt(t
   * / n), where n is the bar count to the right edge, so both curves reach max and min at the
   * edge. Example: est 100, max 110, n 4 gives 105 at t 1 and 110 at t 4.
   */
  public final void drawParabola(final Canvas canvas,
                                 final Paint paint,
                                 final ChartTraderStyle style,
                                 final long scale,
                                 final ValueAxis xScaler,
                                 final ValueAxis yScaler,
                                 final int maxX) {

    if (m_estimatedPriceMax == null || m_estimatedPriceMin == null) {
      return;
    }

    final long rightSideTickIndex = xScaler.pixelToIndex(maxX);

    // Throws rather than drawing when two or fewer bars lie between the start bar and the right
    // edge.
    final int pointsNum = (int) (rightSideTickIndex - m_parabolaStartTickIndex.intValue());
    if (pointsNum <= 2) {
      throw new RuntimeException("Error: not enough bars to paint parabola: " + pointsNum +
          "; parabolaStartTickIndex=" + m_parabolaStartTickIndex +
          "; rightSideTickIndex=" + rightSideTickIndex);
    }

    // b = n / (max − est)²; in the example 4 / 100 = 0.04, so sqrt(t / b) = 5·sqrt(t).
    final double upperParabolaB = pointsNum / ((m_estimatedPriceMax - m_estimatedPrice) * (m_estimatedPriceMax - m_estimatedPrice));
    final double lowerParabolaB = pointsNum / ((m_estimatedPrice - m_estimatedPriceMin) * (m_estimatedPrice - m_estimatedPriceMin));

    // Two samples per bar plus the start: n 4 gives 9 points at t 0, 0.5, …, 4.
    final int count = pointsNum * 2;

    // The point arrays are reused across frames and reallocated only when the count changes.
    if (m_parabolaPointCount != count + 1) {
      m_parabolaPointCount = count + 1;
      m_pointsX = new float[m_parabolaPointCount];
      m_pointsUpper = new float[m_parabolaPointCount];
      m_pointsLower = new float[m_parabolaPointCount];
    }

    for (int i = 0; i < m_parabolaPointCount; i++) {
      final float half = i / 2f;
      m_pointsX[i] = xScaler.valueToPixel(m_parabolaStartTickIndex.intValue() + half);
      // Prices are multiplied by the context scale before the axis turns them into pixels.
      m_pointsUpper[i] = yScaler.valueToPixel((float) ((m_estimatedPrice + Math.sqrt(half / upperParabolaB)) * scale));
      m_pointsLower[i] = yScaler.valueToPixel((float) ((m_estimatedPrice - Math.sqrt(half / lowerParabolaB)) * scale));
    }

    // The path runs along the upper curve from the right edge back to the start, using each odd
    // sample as a quadratic control point, then out along the lower curve; filling closes it at
    // the right edge.
    final Path p = new Path();
    p.moveTo(m_pointsX[count], m_pointsUpper[count]);
    for (int i = count; i >= 2; i -= 2) {
      p.quadTo(m_pointsX[i - 1], m_pointsUpper[i - 1],
          m_pointsX[i - 2], m_pointsUpper[i - 2]);
    }

    for (int i = 0; i < m_parabolaPointCount - 2; i += 2) {
      p.quadTo(m_pointsX[i + 1], m_pointsLower[i + 1],
          m_pointsX[i + 2], m_pointsLower[i + 2]);
    }

    // The gradient runs vertically from the upper to the lower end point, with the three stops
    // matching the three colors.
    final Shader shader = new LinearGradient(0, m_pointsUpper[count], 0, m_pointsLower[count], getGradientColors(style), gradientStops, Shader.TileMode.REPEAT);
    paint.setShader(shader);

    paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(p, paint);

    // The shader is cleared so the outline uses a flat color; the paint is left in FILL_AND_STROKE
    // style afterwards.
    paint.setShader(null);

    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(BaseUIUtil.colorWithAlpha(-7829368, 100));
    canvas.drawPath(p, paint);

    paint.setStyle(Paint.Style.FILL_AND_STROKE);
  }

  /**
   * Built once and cached: for a buy the positive color is at the top and the negative at the
   * bottom, for a sell the reverse, each at alpha 70 with a transparent middle. A later side
   * change does not recolor.
   */
  public final int[] getGradientColors(final ChartTraderStyle style) {
    if (m_gradientColors == null) {
      final int optionUpColor = style.getPositiveColor();
      final int optionDownColor = style.getNegativeColor();

      final boolean buy = m_side.isBuy();

      final int optionColor = buy ? optionDownColor : optionUpColor;

      m_gradientColors = new int[]{
              BaseUIUtil.colorWithAlpha(buy ? optionUpColor : optionDownColor, 70),
              BaseUIUtil.colorWithAlpha(0, 0),
              BaseUIUtil.colorWithAlpha(optionColor, 70)
      };
    }
    return m_gradientColors;
  }

  /**
   * Aborts a drag: forgets the active pointer, lets the line undo the move through cancelMove,
   * clears its touch state and notifies listeners with a null line and event. m_draggedLine is
   * cleared even for a null line.
   */
  public final void cancelDrag(final ChartTraderLine line) {
    m_activePointerId = INVALID_POINTER_ID;

    if (line != null) {
      line.cancelMove(m_barWidth, yScaler, m_priceRule);
      line.setTouched(false);
      notifyLineTouched(null, null);
      line.setTouchPoint(-1, -1);
    }
    m_draggedLine = null;
  }

  /**
   * Picks the line a finger went down on: the focused line keeps focus if hit, otherwise the
   * top-most touchable line under the point takes over. Returns true when the touch lands on a
   * line.
   */
  public final boolean processTouchDown(final MotionEvent event,
                                        final ChartTraderLine currentFocusedLine,
                                        final List<ChartTraderLine> lines) {

    ChartTraderLine newFocusedLine;

    final boolean isDebug = isDebug();

    // Only the first finger down becomes the active pointer; later downs keep it.
    final int previousPointerId = m_activePointerId;
    if (previousPointerId == INVALID_POINTER_ID) {
      m_activePointerId = event.getPointerId(0);
    }

    if (isDebug) {
      Logger2.debug(" processDown()" +
              " activePointerId: " + previousPointerId + "->" + m_activePointerId +
              "; currentFocusedLine=" + currentFocusedLine
      );
    }

    final float x = event.getX();
    final float y = event.getY();

    if (currentFocusedLine != null && currentFocusedLine.hitTest(x, y)) {
      newFocusedLine = currentFocusedLine;
    } else {
      newFocusedLine = null;
    }

    if (isDebug) {
      Logger2.debug("  newFocusedLine=" + newFocusedLine);
    }

    if (newFocusedLine == null) {
      final ChartTraderLine hitLineObj = findLineAt(lines, x, y);
      if (isDebug) {
        Logger2.debug("  hitLine=" + hitLineObj);
      }
      if (hitLineObj != null && hitLineObj.isTouchable()) {
        newFocusedLine = hitLineObj;
      }
    }

    final boolean focusChanged = currentFocusedLine != newFocusedLine;
    if (isDebug) {
      Logger2.debug(" newFocusedLine=" + newFocusedLine + ";  focusChanged=" + focusChanged);
    }

    // On a focus change each line's touched and focused state is reset; only the hit line stays
    // touched, and it is focused only if draggable. Unfocused new_line lines are dropped from the
    // passed list.
    boolean updatedLinesFocus = false;
    if (focusChanged && newFocusedLine != null) {
      final ListIterator<ChartTraderLine> it = lines.listIterator();
      while (it.hasNext()) {
        final ChartTraderLine l = it.next();
        final boolean isFocused = l == newFocusedLine;
        if (!isFocused && l.lineType() == ChartTraderLineType.new_line) {
          it.remove();
          continue;
        }
        l.setTouched(isFocused);

        final boolean draggable = l.isDraggable();
        l.setFocused(isFocused && draggable);
      }
      updatedLinesFocus = true;
    }

    if (newFocusedLine != null) {
      // A touch on the line body rather than its drag handle selects the line, records the touch
      // point on the previously focused line and consumes the event without starting a drag.
      if (!newFocusedLine.hitDragHandle(x, y)) {
        if (newFocusedLine.hitTest(x, y)) {
          selectedLine = newFocusedLine;
          newFocusedLine.setTouched(true);
        }
        if (currentFocusedLine != null) {
          currentFocusedLine.setTouchPoint(x, y);
        }
        notifyListeners();
        return true;
      }
      selectedLine = newFocusedLine;
      newFocusedLine.setTouched(true);
      // A touch on the drag handle of a draggable line starts a drag; a non-draggable line is only
      // selected.
      if (newFocusedLine.isDraggable()) {
        m_draggedLine = newFocusedLine;
        notifyListeners();
        return true;
      }
    }

    if (updatedLinesFocus) {
      notifyListeners();
    }

    return newFocusedLine != null;
  }

  /**
   * Moves the dragged line by the vertical distance from the original down point, not from the
   * previous move. Example: down at y 200 and now at 230 gives dy 30.
   */
  public final boolean processTouchMove(final MotionEvent event,
                                        final PointF downPoint,
                                        final ChartTraderLine currentFocusedLine,
                                        final List<ChartTraderLine> lines) {

    // findPointerIndex gives -1 when the id is absent, which equals INVALID_POINTER_ID; index 0 is
    // used then.
    int pointerIndex = event.findPointerIndex(m_activePointerId);
    if (pointerIndex == INVALID_POINTER_ID) {
      Logger2.warning("  processMove() INVALID_POINTER_ID -> pointerIndex=0; m_activePointerId=" + m_activePointerId);
      pointerIndex = 0;
    }
    final float x = event.getX(pointerIndex);
    final float y = event.getY(pointerIndex);

    final float dy = y - downPoint.y;

    if (isDebug()) {
      Logger2.debug("  processMove() dy=" + dy +
          "; m_activePointerId=" + m_activePointerId +
          " -> pointerIndex=" + pointerIndex +
          "; currentFocusedLine=" + currentFocusedLine);
    }

    // A selected line with a side loses its touched state once the finger slides off it; Side.none
    // lines keep the selection.
    if (selectedLine != null && selectedLine.side() != Side.none) {
      final ChartTraderLine line = findLineAt(lines, x, y);
      if (line != selectedLine) {
        selectedLine.setTouched(false);
        selectedLine = null;
      }
    }

    if (m_draggedLine != null && currentFocusedLine != null) {
      currentFocusedLine.move(dy, m_barWidth, yScaler, m_priceRule);
      notifyListeners();
      return true;
    } else if (currentFocusedLine != null) {
      notifyListeners();
      if (currentFocusedLine.hasActions()) {
        currentFocusedLine.setTouchPoint(x, y);
        return true;
      }
    }
    return false;
  }

  public void addListener(final ChartTraderListener l) {
    listeners.add(l);
  }

  /**
   * When the active finger lifts during multi-touch, the other of the first two pointers takes
   * over, so a drag continues with the remaining finger. Always reports the event as consumed.
   */
  public final boolean processPointerUp(final MotionEvent event) {
    final boolean isDebug = isDebug();

    final int pointerIndex = event.getActionIndex();
    final int pointerId = event.getPointerId(pointerIndex);

    if (isDebug) {
      Logger2.debug(" processPointerUp() pointerIndex=" + pointerIndex +
          "; pointerId=" + pointerId +
          "; m_activePointerId=" + m_activePointerId);
    }

    if (pointerId == m_activePointerId) {
      // This was our active pointer going up. Choose a new
      // active pointer and adjust accordingly.
      final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
      m_activePointerId = event.getPointerId(newPointerIndex);

      if (isDebug) {
        Logger2.debug("  our active pointer going up;  newPointerIndex=" + newPointerIndex +
            "; m_activePointerId=" + m_activePointerId);
      }
    }
    return true;
  }

  /**
   * Ends a gesture. After every line's touched flag is cleared, one case applies: a drag is
   * finished and reported, or a tap on a line with actions is reported, or a tap on an action of
   * the focused line is reported. Without a down point nothing happens and false is returned.
   */
  public final boolean processTouchUp(final MotionEvent event,
                                      final PointF downPoint,
                                      final ChartTraderLine currentFocusedLine,
                                      final List<ChartTraderLine> lines) {

    boolean res = false;
    if (downPoint != null) {

      int pointerIndex = event.findPointerIndex(m_activePointerId);

      final boolean isDebug = isDebug();
      if (isDebug) {
        Logger2.debug("   processUp() m_activePointerId=" + m_activePointerId +
            " -> pointerIndex=" + pointerIndex +
            "; currentFocusedLine=" + currentFocusedLine);
      }

      if (pointerIndex == INVALID_POINTER_ID) {
        Logger2.info("  INVALID_POINTER_ID -> pointerIndex=0");
        pointerIndex = 0;
      }

      // Cleared before anything else so the next down starts a fresh gesture.
      m_activePointerId = INVALID_POINTER_ID;

      final float x = event.getX(pointerIndex);
      final float y = event.getY(pointerIndex);

      final float dy = y - downPoint.y;

      final ChartTraderLine hitLine = findLineAt(lines, x, y);

      final boolean touchedMovableLine = hitLine != null && hitLine.hasActions();

      // update focus
      for (final ChartTraderLine line : lines) {
        line.setTouched(false);
      }


      if (m_draggedLine != null) {
        if (currentFocusedLine != null) {
          // finishMove gets the total offset from the down point; clearing the guessed flag marks
          // the price as set by the user.
          currentFocusedLine.finishMove(dy, m_barWidth, yScaler, m_priceRule);
          currentFocusedLine.setGuessedPrice(false);
          onLineReleased(event, currentFocusedLine);
          m_draggedLine = null;

          // For an unplaced parent, the limit and stop lines are clamped against each other after
          // the drag.
          if (m_newOrder) {
            adjustLimitStopLines();
          }
          return true;
        }
        // A drag with no focused line is simply discarded.
        m_draggedLine = null;
      } else if (touchedMovableLine) {
        onLineReleased(event, hitLine);
        res = true;
        if (currentFocusedLine != null) {
          currentFocusedLine.setTouchPoint(-1, -1);
        }
      } else if (currentFocusedLine != null) {
        currentFocusedLine.setTouchPoint(x, y);
        if (currentFocusedLine.hasActions() && currentFocusedLine.touchedAction() != null) {
          onLineReleased(event, currentFocusedLine);
          res = true;
        }
        currentFocusedLine.setTouchPoint(-1, -1);
      }
    }

    return res;
  }

  /**
   * Order lines lose focus on release; other lines stay focused.
   */
  public final void onLineReleased(final MotionEvent event, final ChartTraderLine releasedLine) {
    if (releasedLine.lineType() == ChartTraderLineType.order) {
      releasedLine.setFocused(false);
    }
    releasedLine.setTouched(false);
    notifyLineTouched(event, releasedLine);
  }

  /**
   * Listeners get the released line with its event; cancelDrag passes both as null.
   */
  public final void notifyLineTouched(final MotionEvent event, final ChartTraderLine updatedLine) {
    updatingLines = true;
    fireListeners(updatedLine, event);
    updatingLines = false;
  }

  public final void notifyListeners() {
    fireListeners(null, null);
  }

  public final void fireListeners(final ChartTraderLine updatedLine, final MotionEvent event) {
    for (final ChartTraderListener l : listeners) {
      l.onLineChanged(updatedLine, event);
    }
  }

  /**
   * Scans from the end so the latest added line wins where lines overlap; a hit on a non-touchable
   * line is passed over for one beneath it.
   */
  public final ChartTraderLine findLineAt(final List<ChartTraderLine> lines,
                                          final float x,
                                          final float y) {

    for (int i = lines.size() - 1; i >= 0; i--) {
      final ChartTraderLine l = lines.get(i);
      if (l.hitTest(x, y) && l.isTouchable()) {
        return l;
      }
    }
    return null;
  }

  public ChartTraderLine findFocusedLine() {
    return findFocusedLine(getLinesCopy());
  }

  /**
   * First focused line in list order, or null.
   */
  public final ChartTraderLine findFocusedLine(final List<ChartTraderLine> lines) {
    final int linesNum = lines.size();
    for (int i = 0; i < linesNum; i++) {
      final ChartTraderLine l = lines.get(i);
      if (l.isFocused()) {
        return l;
      }
    }
    return null;
  }

  /**
   * Focuses the last price line of that type and unfocuses every other line; if none exists
   * nothing changes, but listeners are still notified.
   */
  public void focusLine(final ChartTraderLinePriceType linePriceType) {
    synchronized (m_lines) {
      ChartTraderLine lineToFocus = null;
      for (final ChartTraderLine l : m_lines) {
        if (l.lineType() == ChartTraderLineType.price && l.linePriceType() == linePriceType) {
          lineToFocus = l;
        }
      }
      if (lineToFocus != null) {
        for (final ChartTraderLine l : m_lines) {
          l.setFocused(l == lineToFocus);
        }
        selectedLine = lineToFocus;
      }
    }
    notifyListeners();
  }

  /**
   * Activating adds the default contract line when none exists and a price can be guessed;
   * deactivating removes it. Order lines are then dimmed and locked while active, and movable and
   * editable while inactive.
   */
  public void setChartTraderActive(final boolean active) {
    chartTraderActive = active;
    if (active) {
      addDefaultLimitLine();
    } else {
      removeFocusedPriceLine();
    }
    updateOrderLinesState(active);
  }

  public final void updateOrderLinesState(final boolean chartTraderActive) {
    for (final ChartTraderLine l : getLinesCopy()) {
      if (l.lineType() == ChartTraderLineType.order) {
        l.setDimmed(chartTraderActive);
        l.setMovable(!chartTraderActive);
        l.setEditable(!chartTraderActive);
      }
    }
  }

  /**
   * A null order, or one without a conid and exchange, always counts as another contract; with
   * matchContractOnly the conids must also be equal.
   */
  public final boolean isOrderOtherContract(final OrderRecord3 order, final Record record) {
    final ConidExchange conidExchange = order != null ? order.getConidExchange() : null;
    return conidExchange == null || matchContractOnly && conidExchange.conid() != record.conidExchange().conid();
  }

  /**
   * Each price line takes the current temporary id and the shared counter moves down, so ids run
   * -1, -2, -3 and do not repeat. The lower price bound is set from the price rules before the
   * line is added under the lock.
   */
  public final ChartTraderLine createPriceLine(final Side side,
                                               final ChartTraderLinePriceType linePriceType,
                                               final Double price,
                                               final boolean isPrimary,
                                               final boolean guessedPrice) {
    final ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.price, s_nextTempId);
    s_nextTempId -= 1L;
    line.initPrice(price, m_priceRule);
    line.setLinePriceType(linePriceType);
    line.setSide(side);
    line.setPrimary(isPrimary);
    line.setGuessedPrice(guessedPrice);
    setPriceLowerBound(price, line);
    synchronized (m_lines) {
      m_lines.add(line);
      return line;
    }
  }

  /**
   * When the rules forbid negative prices, the floor is 0 if zero is allowed and otherwise one
   * tick, e.g. 0.01 for a 0.01 tick; with negatives allowed no floor is set.
   */
  public final void setPriceLowerBound(final Double price, final ChartTraderLine line) {
    final double minTick = m_priceRule.getIncrement(price);
    if (!m_priceRule.allowsNegative()) {
      line.setMinPrice(m_priceRule.allowsZero() ? 0.0 : minTick);
    }
  }

  /**
   * For a placed parent, attach lines cannot cross the parent price: with a parent at 100 and a
   * 0.05 tick, a line above gets floor 100.05, one below gets ceiling 99.95, and one exactly at
   * 100 gets neither.
   */
  public final void applyParentPriceBounds(final ChartTraderLine line) {
    setPriceLowerBound(m_parentPrice, line);
    if (!m_newOrder) {
      final double minTick = m_priceRule.getIncrement(m_parentPrice);
      final double linePrice = line.currentPrice();
      if (linePrice > m_parentPrice) {
        line.setMinPrice(m_parentPrice + minTick);
      } else if (linePrice < m_parentPrice) {
        line.setMaxPrice(m_parentPrice - minTick);
      }
    }
  }

  /**
   * Keeps limit and stop lines at least one tick apart on their proper sides: for a buy the limit
   * stays above the stop and the stop below the limit, for a sell the reverse. Example, buy, stop
   * 95, tick 0.01: the limit gets floor 95.01, and a limit at 94 is moved to 95.01. Lines are
   * handled in list order, so the second sees the first's adjusted price.
   */
  public final void adjustLimitStopLines() {
    for (final ChartTraderLine line : m_lines) {
      final ChartTraderLinePriceType type = line.linePriceType();
      if (type != ChartTraderLinePriceType.limit && type != ChartTraderLinePriceType.stop) {
        continue;
      }

      // the other line of the limit/stop pair
      final ChartTraderLinePriceType pairedType = type == ChartTraderLinePriceType.limit ? ChartTraderLinePriceType.stop : ChartTraderLinePriceType.limit;
      ChartTraderLine pairedLine = null;
      // The partner is the first line of the other price type in m_lines, whatever its line type.
      for (final ChartTraderLine l : m_lines) {
        if (l.linePriceType() == pairedType) {
          pairedLine = l;
          break;
        }
      }

      if (pairedLine != null) {
        final double minTick = m_priceRule.getIncrement(pairedLine.price());
        final double above = pairedLine.price() + minTick;
        final double below = pairedLine.price() - minTick;
        if (type == ChartTraderLinePriceType.limit) {
          if (m_side.isBuy()) {
            line.setMinPrice(above);
            if (line.price() < above) {
              line.setPrice(above);
            }
          } else {
            line.setMaxPrice(below);
            if (line.price() > below) {
              line.setPrice(below);
            }
          }
        } else {
          if (m_side.isBuy()) {
            line.setMaxPrice(below);
            if (line.price() > below) {
              line.setPrice(below);
            }
          } else {
            line.setMinPrice(above);
            if (line.price() < above) {
              line.setPrice(above);
            }
          }
        }
      }
    }
  }

  /**
   * Adds a fixed, non-editable line at the position's average price, labelled long or short by
   * side with the quantity and the raw average price string. Called from syncFromExitTool under
   * the m_lines lock.
   */
  public final void addPositionLine(final OrderDataAccessor parentOrder, final String averagePriceStr) {
    if (m_positionAveragePrice != null) {
      // Post-decrement takes the current temporary id and then moves the counter down.
      final ChartTraderLine positionLine = new ChartTraderLine(ChartTraderLineType.position, s_nextTempId--);
      positionLine.initPrice(m_positionAveragePrice, m_priceRule);
      positionLine.setSide(m_side);
      final Number size = parentOrder.getQuantity();
      final String sizeStr = size != null ? NumberUtils.format(Double.valueOf(size.doubleValue())) : "";
      final String label = ResourceStrings.getString(m_side.isBuy() ? StringIds.LONG_POSITION : StringIds.SHORT_POSITION)
          + " " + sizeStr + " @" + averagePriceStr;
      positionLine.setLabel(label);
      positionLine.setDescription(label);
      positionLine.setEditable(false);
      positionLine.setMovable(false);

      m_lines.add(positionLine);
    } else {
      Logger2.err("unable to add position line. m_positionAveragePrice is null");
    }
  }

  /**
   * Applies alert changes. A snapshot first drops all alert lines; then each id's line is updated,
   * added or removed depending on whether the alert still exists and its condition text matches
   * alertPricePattern.
   */
  public void updateAlerts(final List<Long> orderKeys, final boolean isSnapshot) {
    if (isDebug()) {
      Logger2.debug("onAlertsUpdate isSnapshot=" + isSnapshot +
          "; orderIds=" + orderKeys);
    }

    synchronized (m_lines) {
      if (isSnapshot) {
        final ListIterator<ChartTraderLine> it = m_lines.listIterator();
        while (it.hasNext()) {
          final ChartTraderLine l = it.next();
          if (l.lineType() == ChartTraderLineType.alert) {
            it.remove();
          }
        }
      }

      final int orderKeysNum = orderKeys.size();
      for (int i = 0; i < orderKeysNum; i++) {
        final Long conid = orderKeys.get(i);

        final ListIterator<ChartTraderLine> it = m_lines.listIterator();
        ChartTraderLine currentAlertLine = null;

        while (it.hasNext()) {
          final ChartTraderLine l = it.next();
          if (l.lineType() == ChartTraderLineType.alert &&
              conid.equals(l.orderId())) {
            currentAlertLine = l;
            break;
          }
        }

        final AlertModel alertModel = (AlertModel) m_dataService.getAlert(conid);
        if (alertModel == null) {
          if (currentAlertLine != null) {
            // it.remove works because the search loop broke right after returning the matched
            // line, leaving it as the iterator's last element.
            it.remove();
          }
        } else {
          final String message = alertModel.conditionText();
          final Matcher matcher = alertPricePattern.matcher(message);
          if (matcher.matches()) {
            if (currentAlertLine == null) {
              currentAlertLine = new ChartTraderLine(ChartTraderLineType.alert, conid);
              currentAlertLine.updateFromAlert(alertModel, matcher);
              // With no matching line the search ran to the end, so it.add appends the new line.
              it.add(currentAlertLine);
            } else {
              currentAlertLine.updateFromAlert(alertModel, matcher);
            }
          } else if (currentAlertLine != null) {
            it.remove();
          }
        }
      }
    }
  }

  public Long getEditedOrderId() {
    return m_editedOrderId;
  }

  /**
   * The contract price line is the price-type line with Side.none, the one addDefaultLimitLine
   * creates.
   */
  public final ChartTraderLine findPriceLineForContract() {
    for (final ChartTraderLine l : getLinesCopy()) {
      if (l.lineType() == ChartTraderLineType.price &&
          l.side() == Side.none) {
        return l;
      }
    }
    return null;
  }

  /**
   * Removes that contract line whether or not it is focused.
   */
  public final void removeFocusedPriceLine() {
    final ChartTraderLine createdLine = findPriceLineForContract();
    if (createdLine != null) {
      removeLine(createdLine);
    }
  }

  /**
   * Order, alert, attach and position lines stay.
   */
  public final void removePriceLines() {
    synchronized (m_lines) {
      final ListIterator<ChartTraderLine> it = m_lines.listIterator();
      while (it.hasNext()) {
        final ChartTraderLine l = it.next();
        if (l.lineType() == ChartTraderLineType.price) {
          it.remove();
        }
      }
    }
  }

  /** Lays every line out anew on the next paint (after the chart's data and study config came in again). */
  public void refreshLines() {
    synchronized (m_lines) {
      for (final ChartTraderLine l : m_lines) {
        l.reset();
      }
    }
  }

  /**
   * Only order lines are reset.
   */
  public void resetOrderLines() {
    synchronized (m_lines) {
      for (final ChartTraderLine l : m_lines) {
        if (l.lineType() == ChartTraderLineType.order) {
          l.reset();
        }
      }
    }
  }

  /**
   * Returns {@code false} if there is not enough data to draw the parabola,
   * otherwise fills {@code result} with the estimated max and min prices and returns {@code true}.
   */
  public boolean getParabolaBounds(final ChartContext chartDataObj, final double[] result) {
    if (m_estimatedPrice == null || m_estimatedPriceMax == null || m_estimatedPriceMin == null) {
      return false;
    }

    // The start index is fixed here too, so bounds can be asked for before the first draw; result
    // needs at least two slots, max then min.
    initParabolaStartIndex(chartDataObj);

    result[0] = m_estimatedPriceMax;
    result[1] = m_estimatedPriceMin;

    return true;
  }

  /**
   * Guesses a price for a line that has none: last price, else close with a leading C removed,
   * parsed by the price rule; failing that, the y-axis middle divided by m_barWidth. Non-primary
   * lines then move halfway toward the axis low for a buy or high for a sell. Example: axis 9000
   * to 11000, bar width 100 gives 100; a buy secondary line becomes (100 + 90) / 2 = 95. Returns
   * null with no price and no axis.
   */
  public final Double guessPrice(final boolean isDominantPrice, final Side side) {
    final boolean isDebug = isDebug();
    if (isDebug) {
      Logger2.debug("       guess the price from chart isDominantPrice=" + isDominantPrice + "; side=" + side
          + "; m_lastYScaler=" + yScaler);
    }

    final Record record = m_record;
    Double price = null;
    String priceStr;
    if (record != null) {
      priceStr = record.lastPrice();
      if (isDebug) {
        Logger2.debug("        lastPriceStr=" + priceStr);
      }
      if (BaseUtils.isNull(priceStr)) {
        priceStr = m_record.close();
        if (isDebug) {
          Logger2.debug("        closePriceStr=" + priceStr);
        }
      }
      if (BaseUtils.isNotNull(priceStr) && priceStr.startsWith("C")) {
        priceStr = priceStr.substring(1);
        if (isDebug) {
          Logger2.debug("         cut C prefix; lastPriceStr=" + priceStr);
        }
      }
    } else {
      priceStr = null;
    }

    if (BaseUtils.isNotNull(priceStr)) {
      price = m_priceRule.parseRuleValue(priceStr);
      if (isDebug) {
        Logger2.debug("          parsed price=" + price);
      }
    }

    if (isInvalidPrice(price)) {
      final ValueAxis scaler = yScaler;
      if (scaler != null) {
        final double min = scaler.getMin();
        final double max = yScaler.getMax();
        if (isDebug) {
          Logger2.debug("        min=" + min + "; max=" + max);
        }
        final Double midPrice = (min + max) / m_barWidth / 2.0;
        if (isDebug) {
          Logger2.debug("         chart mid price=" + midPrice);
        }
        price = m_priceRule.roundPrice(midPrice);
        if (isDebug) {
          Logger2.debug("          after  apply price rule step: price=" + price);
        }
      }
    }

    if (!isDominantPrice && !isInvalidPrice(price)) {
      final ValueAxis scaler = yScaler;
      if (scaler != null) {
        final double min = scaler.getMin();
        final double max = yScaler.getMax();
        if (isDebug) {
          Logger2.debug("        min=" + min + "; max=" + max);
        }
        double nonDominantPrice;
        // Without a side the secondary line keeps the dominant price.
        if (side != null && side != Side.none) {
          nonDominantPrice = (side.isBuy() ? price.doubleValue() + min / m_barWidth : price.doubleValue() + max / m_barWidth) / 2.0;
        } else {
          nonDominantPrice = price;
        }
        if (isDebug) {
          Logger2.debug("           nonDominantPrice=" + nonDominantPrice);
        }
        price = m_priceRule.roundPrice(nonDominantPrice);
      }
    }
    return price;
  }

  /**
   * Starts from the default rule so formatting works before any rules arrive; each update wraps
   * the previous formatter.
   */
  public PriceFormatter m_priceRule = new PriceFormatter(PriceRule.createDefault(), null);

  public void setRecord(final Record record) {
    m_record = record;
  }

  /**
   * Cached by getGradientColors; null until the first parabola draw.
   */
  public int[] m_gradientColors;

  public static final float[] gradientStops = {0f, 0.5f, 1f};

  public boolean chartTraderActive = false;

  public static final long ESTIMATE_WINDOW = TimeUnit.DAYS.toMillis(30);

  /**
   * Shared by all models and only ever decremented, so temporary ids stay negative.
   */
  public static long s_nextTempId = -1;

  private static final int INVALID_POINTER_ID = -1;
  /**
   * Line under an active drag, or null; onOeChange keeps this instance when rebuilding price
   * lines.
   */
  public ChartTraderLine m_draggedLine;

  /**
   * Last order-entry holder, replayed by syncWithOrderEntry.
   */
  public OrderEntryDataHolder m_dataHolder;

  /**
   * Null until updateEstimatedPriceRangeAvailable first reads the record.
   */
  public Boolean m_estimatedPriceRangeAvailable;
  public Double m_estimatedPriceMax;
  public Double m_estimatedPriceMin;
  /**
   * Last price at request time; it is the parabola's vertex and also blocks repeat estimate
   * requests.
   */
  public Double m_estimatedPrice;
  /**
   * Parent side from syncFromExitTool; adjustLimitStopLines, addPositionLine and getGradientColors
   * dereference it.
   */
  public Side m_side;
  public long m_barWidth;
  /**
   * Null until the first draw or getParabolaBounds, then fixed.
   */
  public Integer m_parabolaStartTickIndex;
  public int m_parabolaPointCount;
  public float[] m_pointsX;
  public float[] m_pointsUpper;
  public float[] m_pointsLower;
  public ChartTraderLine selectedLine;

  /**
   * Order type to line price types; the first entry is the primary line, created last and focused
   * by default. Order types missing here get no price lines in onOeChange.
   */
  public static final Map<OrderTypeToken, List<ChartTraderLinePriceType>> linePriceTypes = new HashMap<>();

  static {
    linePriceTypes.put(OrderTypeToken.LMT, Arrays.asList(ChartTraderLinePriceType.limit));
    linePriceTypes.put(OrderTypeToken.STP, Arrays.asList(ChartTraderLinePriceType.stop));
    linePriceTypes.put(OrderTypeToken.STP_LMT, Arrays.asList(ChartTraderLinePriceType.stop, ChartTraderLinePriceType.limit));
    linePriceTypes.put(OrderTypeToken.MIT, Arrays.asList(ChartTraderLinePriceType.trigger));
    linePriceTypes.put(OrderTypeToken.LIT, Arrays.asList(ChartTraderLinePriceType.trigger, ChartTraderLinePriceType.limit));
    linePriceTypes.put(OrderTypeToken.TRAIL, Arrays.asList(ChartTraderLinePriceType.stop));
    linePriceTypes.put(OrderTypeToken.REL, Arrays.asList(ChartTraderLinePriceType.limit));
    linePriceTypes.put(OrderTypeToken.LOC, Arrays.asList(ChartTraderLinePriceType.limit));
    linePriceTypes.put(OrderTypeToken.MKT, Arrays.asList(ChartTraderLinePriceType.priceCap));
    linePriceTypes.put(OrderTypeToken.TRAIL_LIMIT, Arrays.asList(ChartTraderLinePriceType.stop, ChartTraderLinePriceType.limit));
  }

  public final AlertsSubscription m_dataService;

  /**
   * Guarded by synchronizing on the list itself; getLinesCopy and getDisplayLines copy it under
   * the same lock.
   */
  public final List<ChartTraderLine> m_lines = new ArrayList<>(); // all possible lines (bound dataset to render with)
  public ValueAxis yScaler;

  public Double m_positionAveragePrice;

  /**
   * Token seen by the previous onOeChange, used to detect an order type switch.
   */
  public OrderTypeToken m_lastOrderType;
  public Record m_record;
  public ChartView.Mode m_mode;
  public boolean m_newOrder;
  /**
   * False by default, so syncWithOrdersModel drops order lines until it is set.
   */
  public boolean m_showLiveOrder;
  public Double m_parentPrice;
  /**
   * Set when an order is opened for editing; that order gets no separate order line.
   */
  public Long m_editedOrderId;

  public List<ChartTraderLine> m_orders = new ArrayList<>();
  /**
   * Captures the number after a >= or <= comparison, e.g. "price >= 101.5" yields "101.5".
   */
  public final Pattern alertPricePattern = Pattern.compile("[\\w\\.]+\\s?[\\>\\<]=\\s?(\\d+.?\\d*)");

  public static boolean s_debug;

  public IOrderListener m_alertListener;
  /**
   * Id of the finger driving the gesture, or INVALID_POINTER_ID between gestures.
   */
  public int m_activePointerId = INVALID_POINTER_ID;
}
