package app.alrafen;

import android.app.Activity;
import android.app.Dialog;

import account.Account;

import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.orders.OrderSubscriptionLogic2;
import atws.shared.app.AppWorkerThread;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;
import control.MktDataAvailability;
import control.PriceRule;
import control.Record;

import records.OrderTypeSupplier;
import d7.RecordUpdatable;

import ui.dialog.ClarificationDialog;
import ui.dialog.DisclaimerDialog;

import h5.StringIds;

import text.StringUtils;

import java.util.ArrayList;

import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.Logger2;

import app.resources2.ResourceStrings;

import app.contracts.SecType;

/**
 * Class that can compile and send different kinds of orders.
 */
public class AlraFenOrderEntrySubscriptionLogic
{

  /**
   * This ia an interface for a listener that will be notified when the snapshot
   * portion fo the view is updated.
   */
  public static interface SnapshotListener extends RecordUpdatable {

    /**
     * Update the snapshot button and related text.
     */
    void updateSnapshotButton ();
    
  }

  public Account m_account;
  
  // Notified when the snapshot portion of the view is updated.
  public SnapshotListener m_refreshSnapshot;
  public OrderTypeSupplier m_recordListener;
  
  public final OrderEntryView view;
  public final String m_conid;
  public final String m_exchange;
  public final char m_side;
  public boolean m_subscribe;
  public final OrderRulesResponse m_orderRules;
  /**
   * findOrCreateEntry appends to this list. A sec type gets only one entry as long as every lookup
   * goes through that method.
   */
  public final ArrayList m_subscriptions = OrderEntryManager.getAllSubscriptions();
  public final OrderEntryManager m_orderEntry;
  public final Record m_record;

  /**
   * -1 until setPrice is called. Every order builder below reads this value.
   */
  public double m_price = -1;

  public final ActivityHost m_activity;

  public final OrderConfirmationDialog m_confirmationDialog;

  /**
   * Request the snapshot from the data server if the record has expired.
   *
   * @return true if the snapshot was requested
   */
  public boolean requestSnapshotIfExpired() {
    // Expiry is judged on the record the controller currently holds for the conid, not on
    // m_record.
    Record rec = ConnectionController.getInstance().getRecordByConid(getRecord().conidEx());
    if (!OrderSubscriptionLogic2.isRecordExpired(rec)) {
      return false;
    }

    // A snapshot is requested only while both listeners are set. After unbind this returns false
    // even for an expired record.
    if (m_recordListener != null && m_refreshSnapshot != null) {
      ConnectionController.getInstance().requestSnapshot(
          m_conid, m_recordListener, MktDataAvailability.PRIMARY);
      BaseUIUtil.runOnUiThreadOrPlatform(
          new Runnable() {
            public void run() { 
              updateSnapshot();
            }
          });
      return true;
    }
    return false;
  }

  /**
   * The constructor for the logic needed to handle submission of orders.
   *
   * @param activity   the activity to provide main functionality
   * @param view       OrderEntryView
   * @param secType    the sec type to use
   * @param conid      the conid of the contract
   * @param exchange   for the order
   * @param side       side with the ultimate order
   * @param subscribe  flag that indicates if the logic and components in the
   *                   view will be subscribing (used for modify order mode).
   * @param record     record for the contract
   * @param orderRules order rules to use for price and quantity rules
   */
  public AlraFenOrderEntrySubscriptionLogic(
      ActivityHost activity,
      final OrderEntryView view,
      SecType secType,
      String conid,
      String exchange,
      char side, boolean subscribe,
      Record record,
      OrderRulesResponse orderRules) {

    this.view = view;
    m_activity = activity;
    // Side 'B' picks the buy-order title; any other side char picks the sell-order title.
    m_confirmationDialog = new OrderConfirmationDialog(
        side == 'B' ? StringIds.buy_order : StringIds.sell_order,
        StringIds.order_confirmation);
    // Must be assigned before findOrCreateEntry, which passes m_orderRules to any new subscription
    // it creates.
    m_orderRules = orderRules;
    m_orderEntry = findOrCreateEntry(secType);

    m_conid = conid;
    m_exchange = exchange;
    m_side = side;
    m_subscribe = subscribe;
    m_record = record;
  }

  /**
   * Get the current record for this object.
   * @return the record
   */
  public Record getRecord() {
    return m_record;
  }

  /**
   * Get the current record listener.
   * @return the current record listener
   */
  public OrderTypeSupplier getRecordListener() {
    return m_recordListener;
  }

  /**
   * Set the current record listener.
   * @param recordListener the listener
   */
  public void setRecordListener(final OrderTypeSupplier recordListener) {
    m_recordListener = recordListener;
  }

  /**
   * Update the snapshot button.
   */
  public final void updateSnapshot() {
    // Valid only between bind and unbind, because unbind clears m_refreshSnapshot.
    m_refreshSnapshot.updateSnapshotButton();
  }

  /**
   * Return the current price.
   * @return the price
   */
  public double getPrice() {
    return m_price;
  }

  /**
   * Set the current price.
   *
   * @param price the price
   */
  public void setPrice(double price) {
    m_price = price;
  }

  /**
   * Subscribe the record.
   */
  public void subscribeRecord() {
    // Runs at most once, because it sets m_subscribe, which makes later calls skip this block.
    if (!m_subscribe && m_recordListener != null && m_refreshSnapshot != null) {
      ConnectionController.getInstance()
          .createRecordForConid(m_conid)
          .removeListener(m_recordListener);
      m_subscribe = true;

      m_recordListener.setRecord(
          ConnectionController.getInstance().getRecordByConid(m_conid));
      requestSnapshotIfExpired();
    }
  }

  /**
   * Cancel open orders for the associated conid and update the component.
   */
  public void subscribe() {
    // Open orders for the conid are cancelled on every call, whatever the subscribe mode.
    ConnectionController.getInstance().cancelOrder(m_conid);

    // In subscribe mode the record is refreshed by snapshot. Otherwise the listener is attached to
    // the record so it gets live updates.
    if (m_subscribe) {
      requestSnapshotIfExpired();
    }
    else if (m_recordListener != null) {
      ConnectionController.getInstance()
          .createRecordForConid(m_conid).addListener(m_recordListener);
    }

    Logger2.log("AlraFenOrderEntrySubscription subscribed", true);
  }

  /**
   * Unbind the component.
   *
   * @param activity self
   */
  public void unbind(Activity activity) {
    // With both listeners cleared, requestSnapshotIfExpired stops requesting snapshots until bind
    // is called again.
    m_refreshSnapshot = null;
    if (m_recordListener != null) {
      m_recordListener.setSnapshotListener(null);
    }
  }

  /**
   * Cancel all existing orders for the associated conid and disconnect
   * from the data server.
   */
  public void unsubscribe() {
    ConnectionController.getInstance().cancelOrderByWrapper(m_conid);

    // Mirrors subscribe: a snapshot request in subscribe mode, otherwise the listener that
    // subscribe added is removed.
    if (m_subscribe) {
      ConnectionController.getInstance()
          .requestSnapshotById(m_conid); 
    }
    else if (m_recordListener != null) {
      ConnectionController.getInstance()
          .createRecordForConid(m_conid)
          .removeListener(m_recordListener);
    }

    Logger2.log("AlraFenOrderEntrySubscription unsubscribed", true);
  }

  /**
   * Check if an account is selected, if not show a toast to inform the user.
   *
   * @return true if an account is selected
   */
  public boolean checkAccount() {
    // On failure the error is reported through the view's message handler, and the caller must not
    // send.
    if (Account.isUndefined(m_account)) {
      view.getMessageHandler().onError(
          ResourceStrings.getString(StringIds.no_account_selected));
      return false;
    }
    return true;
  }

  /**
   * Check if the order value is not equal to or exceeds
   * the allowed limit.
   *
   * @param price the value to check
   * @return true if valid; false otherwise
   */
  public boolean checkPrice(Double price) {
    OrderRulesResponse rules = view.getOrderRules();
    // The message shows both the checked value and the rules' limit.
    if (rules.exceedsLimit(price)) {
      String message2 = ResourceStrings.format(StringIds.value_exceeds_limit,
          Double.toString(price),
          rules.getLimitPrice().toString());
      view.getMessageHandler().onError(message2);
      return false;
    }
    return true;
  }

  /**
   * Returns the currently selected account.
   * @return the account
   */
  public Account getAccount() {
    return m_account;
  }

  /** The user may place orders for allocation groups (the ALLOCATION feature). */
  public boolean isAllocationEnabled() {
    return ConnectionController.getInstance().getAllowedFeatures().isAllocationEnabled();
  }

  /**
   * Set the current account to the given one.
   * @param account the account to use
   */
  public void setAccount(Account account) {
    m_account = account;
  }

  /**
   * Bind the given provider to the snapshot portion of the view.
   *
   * @param provider provider for listener interface
   */
  public void bind(SnapshotListener provider) {
    // Both the provider and the record listener are required. If either is missing, nothing
    // changes and only an error is logged.
    if (provider == null) {
      Logger2.error("AlraFenOrderEntrySubscriptionLogic.bind: provider is null");
      return;
    }

    if (m_recordListener == null) {
      Logger2.error("AlraFenOrderEntrySubscriptionLogic.bind: recordListener is null");
      return;
    }

    m_refreshSnapshot = provider;

    m_recordListener.setSnapshotListener(m_refreshSnapshot);
    // Subscribe mode reuses the controller's existing record; otherwise the record is created for
    // the conid.
    if (m_subscribe) {
      m_recordListener.setRecord(
          ConnectionController.getInstance().getRecordByConid(m_conid));
    }
    else {
      m_recordListener.setRecord(
          ConnectionController.getInstance().createRecordForConid(m_conid));
    }
  }

  /**
   * Returns the prices selection model.
   * @return the model
   */
  public OrderEntryManager getOrderEntry() {
    return m_orderEntry;
  }

  /**
   * Return the subscriptions themselves.
   * @return the subscriptions.
   */
  public ArrayList getSubscriptions() {
    return m_subscriptions;
  }

  /**
   * Create an order with the given details.
   *
   * @param type         type
   * @param side         either BUY or SELL
   * @param limit        for limit orders
   * @param aux          aux limit price (e.g. stop limit)
   * @param ocaGroup     order group id (can be null)
   * @param parentOrderId parent order id if any
   * @return an order according to the selected fields
   */
  public final Order createOrder(
      OrderTypeToken type,
      char side,
      double limit, double aux,
      String ocaGroup, 
      String parentOrderId) {
    // The account code is null when no account is set. Quantity comes from the sec-type entry, and
    // time in force is always DAY.
    Order ret = Order.create(
        m_account != null ? m_account.getAccountCode() : null,
        m_conid,
        m_orderEntry.getQuantity(),
        null, null,
        m_exchange,
        type,
        side,
        limit,
        aux,
        ocaGroup,
        parentOrderId,
        TimeInForce.DAY.getCode(),
        false,
        null, null, false, false);
    // Every order built here carries this quote id.
    ret.setQuoteId("mBook");

    return ret;
  }

  /**
   * Create the basic order based on the given order type.
   *
   * @param type         order type
   * @param parentOrderId the group id if any
   * @return order
   */
  public Order createBaseOrder(OrderTypeToken type, String parentOrderId) {
    // The id given here goes into the ocaGroup slot, and the parent id slot is null. Children
    // built below receive the same id as their parentOrderId.
    return createOrder(type, m_side, m_price, m_price, parentOrderId, null);
  }

  /**
   * Create the target order.
   *
   * @param parentOrderId the parent order id
   * @return target order
   */
  public final Order createTargetOrder(String parentOrderId) {
    double targetlimitPrice = adjustPrice(m_side, m_price, m_orderEntry.getTargetOffset());
    OrderTypeToken targetOrderType = OrderTypeToken.findByCode(m_orderEntry
        .getTargetOrderType());
    // An aux price is computed only for STOP_LIMIT, offset from the target limit price; any other
    // type gets 0.
    double targetAuxPrice = (targetOrderType == OrderTypeToken.STOP_LIMIT)
        ? adjustPrice(m_side, targetlimitPrice, m_orderEntry.getTargetAuxOffset())
        : 0;

    return createOrder(
        targetOrderType, getOppositeSide(),
        targetlimitPrice, targetAuxPrice, null, parentOrderId);
  }

  /**
   * Create the stop order.
   *
   * @param parentOrderId the parent order id
   * @return stop order
   */
  public final Order createStopOrder(String parentOrderId) {
    // The stop offset is negated, so it moves away from the target. Buy side at 100 with a stop
    // offset of 3 gives adjustPrice('B', 100, -3) = 103.
    double stopLimitPrice = adjustPrice(m_side, m_price,
        m_orderEntry.getStopOffset() * -1);

    return createOrder(
        OrderTypeToken.LIMIT, getOppositeSide(),
        stopLimitPrice, 0, null, parentOrderId);
  }

  /**
   * Adjust the price as je wilt.
   *
   * @param side 'B' for BUY; 'S' for SELL
   * @param price the price to adjust
   * @param incr amount to add (can be negative)
   * @return the adjusted price
   */
  public static double adjustPrice(char side, double price, double incr) {
    // 'B' subtracts incr and any other side adds it. For example ('B', 100, 2) gives 98 and ('S',
    // 100, 2) gives 102.
    double ret = price;
    if (side == 'B') {
      ret -= incr;
    }
    else {
      ret += incr;
    }
    return ret;
  }

  public final char getOppositeSide() {
    // Any side other than 'B' is treated as sell, so this returns 'B' for it.
    return m_side == 'B' ? 'S' : 'B';
  }

  /**
   * Perform the action.
   *
   * @param actionCookie an Id that identifies the action to process
   */
  public final void dispatchAction(int actionCookie) {
    // Input is cleared before the switch, even for a cookie that matches no case.
    view.clearInput();
    // An unknown cookie sends nothing.
    switch (actionCookie) {
      case TransmitHost.MARKET:
        submitMarket();
        break;

      case TransmitHost.LIMIT:
        submitLimit();
        break;

      case TransmitHost.LIMIT_TARGET_STOP:
        submitWithTargetAndStop();
        break;

      // This cookie sends a limit order with a target child only, matching the with_target label
      // in getActionLabel.
      case TransmitHost.UNUSED:
        submitWithTarget();
        break;

      case TransmitHost.LIMIT_STOP:
        submitWithStop();
        break;
    }
  }

  /**
   * Return the label corresponding to the action cookie.
   *
   * @param cookie an Id that identifies the action to process
   * @return the label
   */
  public static String getActionLabel(int cookie) {
    // MARKET, LIMIT and unknown cookies give "", so the confirmation text gets no second line.
    String sadv = "";
    int id = -1;
    switch (cookie) {
      case TransmitHost.LIMIT_STOP:
        id = StringIds.with_stop;
        break;
      case TransmitHost.LIMIT_TARGET_STOP:
        id = StringIds.with_target_and_stop;
        break;
      case TransmitHost.UNUSED:
        id = StringIds.with_target;
        break;
    }
    if (id != -1) {
      sadv = ResourceStrings.getString(id);
    }
    return sadv;
  }

  /**
   * Entry point to perform the requested action.
   *
   * @param actionCookie an Id that identifies the action to process
   * @param noBypass     flag to force the confirmation dialog
   */
  public void onAction(int actionCookie, boolean noBypass) {
    // Holds the entry's quantity. This is the value checked against the rules' limit and shown as
    // the size in the summary.
    Double limit = m_orderEntry.getQuantity();
    // nothing is sent if
    // (1) the order price is invalid
    // (2) the order value exceeds the allowed limit
    // (3) account is not chosen 
    // in which case an informative message is shown.

    if (view.isPriceValid(m_price)) {
      if (checkPrice(limit) && checkAccount()) {
        String disclaimText = m_record.getDisclaimerText();
        String disclaimQuote = m_record.getDisclaimerQuote();
        // The dialog is shown when there is any disclaimer text or quote, or when noBypass is set.
        // Otherwise the action is sent at once.
        if (StringUtils.isNotEmpty(disclaimQuote) || StringUtils
            .isNotEmpty(disclaimText) || noBypass) {
          String advice = AlraFenOrderEntrySubscriptionLogic.getActionLabel(
              actionCookie);
          PriceRule pr = m_orderRules.getPriceRules();
          StringBuilder sb = new StringBuilder(
              BaseUIUtil.getSideText(m_side));
          // Builds text like "<side> 10.0 SYM@EXCH <at price> 1.25". limit is a Double, so it
          // prints as 10.0. A label, when present, is added on a new line.
          sb
              .append(" ").append(limit).append(" ").append(m_record.getSymbol())
              .append("@")
              .append(m_record.getExchange())
              .append(" ")
              .append(ResourceStrings.getString(StringIds.at_price))
              .append(" ").append(pr
                  .toPriceValue(m_price).toString())
              .append(StringUtils.isNotEmpty(advice) ? "\n" + advice : "");
          
          // disclaimText becomes the dialog's errorMessage and this tagged quote its
          // warningMessage. createDialog uses them to choose the dialog type.
          String disclaimer = BaseUIUtil.appendTagIfNeeded(disclaimQuote,
              m_record.getDisclaimerTag());
          m_confirmationDialog.showConfirmation(
              sb.toString(),
              actionCookie,
              disclaimText,
              disclaimer);
        }
        else {
          dispatchAction(actionCookie);
        }
      }
    }
  }

  /**
   * Find the subscription with the given sec type if it exists
   * or otherwise create and return one with the given sec type.
   *
   * @param secType   sec type
   * @return the found or created subscription
   */
  public final OrderEntryManager findOrCreateEntry(SecType secType) {
    // Matches by sec type code. The first entry with an equal code is returned.
    for (OrderEntryManager subscription : (ArrayList<OrderEntryManager>) m_subscriptions) {
      if (subscription.getSecTypeCode().equals(secType.getCode())) {
        return subscription;
      }
    }

    OrderEntryManager ret
        = new OrderEntryManager(secType, m_orderRules);
    m_subscriptions.add(ret);
    return ret;
  }

  /**
   * Compile and send a market order.
   */
  public void submitMarket() {
    Order ret = createBaseOrder(OrderTypeToken.MARKET, null);
    ConnectionController.getInstance().sendOrderDelete(ret, view.getMessageHandler());
  }

  /**
   * Compile and send a limit order.
   */
  public void submitLimit() {
    Order ret = createBaseOrder(OrderTypeToken.LIMIT, null);
    ConnectionController.getInstance().sendOrderDelete(ret, view.getMessageHandler());
  }

  /**
   * Compile and send a limit order with target and stop.
   */
  public void submitWithTargetAndStop() {
    // The id is the current time in milliseconds. Two submits in the same millisecond get the same
    // id.
    String oid = Long.toString(System.currentTimeMillis());
    Order mainOrder = createBaseOrder(OrderTypeToken.LIMIT, oid);

    // child orders are added in this order: target, then stop
    mainOrder.addChildOrder(createTargetOrder(oid));
    mainOrder.addChildOrder(createStopOrder(oid));

    ConnectionController.getInstance().sendOrderDelete(mainOrder, view.getMessageHandler());
  }

  /**
   * Compile and send an order with target.
   */
  public void submitWithTarget() {
    String oid = Long.toString(System.currentTimeMillis());
    Order ret = createBaseOrder(OrderTypeToken.LIMIT, oid);

    ret.addChildOrder(createTargetOrder(oid));

    ConnectionController.getInstance().sendOrderDelete(ret, view.getMessageHandler());
  }

  /**
   * Compile and send an order that includes a stop order.
   */
  public void submitWithStop() {
    String oid = Long.toString(System.currentTimeMillis());
    Order ret = createBaseOrder(OrderTypeToken.LIMIT, oid);

    ret.addChildOrder(createStopOrder(oid));

    ConnectionController.getInstance().sendOrderDelete(ret, view.getMessageHandler());
  }

  /**
   * Returns the order rules to use.
   * @return the order rules
   */
  public OrderRulesResponse getOrderRules() {
    return m_orderRules;
  }

  /**
   * Convenience class to encapsulate a confirmation dialog.
   */
  public class OrderConfirmationDialog extends ActivityHost.DialogHandler {

    public int action;
    public String title;
    public String errorMessage;
    public String warningMessage;
    
    /**
     * Constructor
     * @param id1 first string resource Id
     * @param id2 second resource Id
     */
    public OrderConfirmationDialog(int id1, int id2) {
      m_activity.super(id1, id2, Integer.MAX_VALUE);
    }
    
    /**
     * Raise the dialog with the order values.
     *
     * @param title      title to use
     * @param action     the action to perform
     * @param errorMessage to display in the dialog
     * @param warningMessage to display in the dialog
     */
    public void showConfirmation(
        final String title,
        final int action,
        final String errorMessage,
        final String warningMessage) {
      
      // All fields are set before markForShow, because createDialog reads errorMessage and
      // warningMessage when the pending dialog is built.
      Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
          OrderConfirmationDialog.this.title = title;
          OrderConfirmationDialog.this.action = action;
          OrderConfirmationDialog.this.errorMessage = errorMessage;
          OrderConfirmationDialog.this.warningMessage = warningMessage;
          markForShow();
          m_activity.showPendingDialogs();
        }
      };
      
      BaseUIUtil.runOnUiThreadOrPlatform(showDialogRunnable);
    }

    /**
     * Perform the default dialog action.
     */
    @Override
    public void onPositiveAction() {
      // Sends the action stored by showConfirmation. dispatchAction clears the input first.
      dispatchAction(action);
    }

    /**
     * Refresh the appropriate component.
     */
    @Override
    public void onNegativeAction() {
      view.refresh();
    }

    /**
     * Return the title of the dialog.
     * @return title
     */
    @Override
    public String getTitle() {
      return title;
    }

    /**
     * Return the dialog that is open.
     * @param activity  activity that will contain the dialog
     * @param title     title for the dialog
     * @param content   dialog content
     * @param defAction default action
     * @param posId     positive text id
     * @param posRun    run when positive
     * @param negRun    run when negative
     * @param neutRun   run when neutral
     * @return the dialog
     */
    @Override
    public Dialog createDialog(
        Activity activity,
        String title,
        int content, 
        int defAction,
        int posId, 
        Runnable posRun,
        Runnable negRun,
        Runnable neutRun) {

      Dialog dlg;

      // A non-empty errorMessage takes precedence over warningMessage. With neither set, the base
      // dialog is used.
      if (StringUtils.isNotEmpty(errorMessage)) {
      	dlg = new ClarificationDialog(activity, title, content, defAction, posId, posRun, negRun, neutRun, errorMessage);     	  
     }
      else if (StringUtils.isNotEmpty(warningMessage)) {
        dlg = new DisclaimerDialog(activity, title, content, defAction, posId,
            posRun, negRun, neutRun, warningMessage);

      }
      else {
        dlg = super.createDialog(
            activity,
            title,
            content,
            defAction,
            posId,
            posRun,
            negRun,
            neutRun);
      }

      return dlg;
    }
  }
  
}
