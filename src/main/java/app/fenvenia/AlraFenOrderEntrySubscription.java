/*
 * Order entry subscription for the book trader. It forwards price, account, record, order rule and
 * market data listener calls to one AlraFenOrderEntrySubscriptionLogic, which receives this object
 * as both its first and second argument. The activity lifecycle drives it: onCreate and onStart
 * bind the logic to the activity. onAttachActivity stores the activity's selections and drops the
 * logic's old subscriptions before the base attach. onResume subscribes the logic after the base
 * hook, and onPause unsubscribes it before.
 */
package app.fenvenia;

import account.Account;

import android.app.Activity;

import app.alrafen.AlraFenOrderEntrySubscriptionLogic;
import app.alrafen.OrderEntryManager;
import app.alrafen.OrderEntryView;
import app.contracts.SecType;
import records.OrderTypeSupplier;

import atws.activity.alrafen.AlraFenOrderEntryActivity;
import atws.shared.activity.base.BaseSubscription;

import control.Record;

import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

/**
 * Thin wrapper over orderLogic. The lifecycle hooks cast the activity to
 * AlraFenOrderEntryActivity, so any other activity type throws ClassCastException.
 */
public class AlraFenOrderEntrySubscription extends AlraFenActivityBase implements OrderEntryView {
  public final AlraFenOrderEntrySubscriptionLogic orderLogic;

  public AlraFenOrderEntrySubscription(BaseSubscription.SubscriptionKey key,
                                          SecType secType,
                                          String conid,
                                          String secondaryTag,
                                          char sideCode,
                                          boolean hasPendingUpdate,
                                          Record orderRecord,
                                          OrderRulesResponse rules) {
    super(key);
    orderLogic = new AlraFenOrderEntrySubscriptionLogic(this, this, secType, conid, secondaryTag,
                                                           sideCode, hasPendingUpdate, orderRecord, rules);
  }

  @Override
  public Order createOrderRequest2() {
    // The order id is the current time in milliseconds as a decimal string, and the order type is
    // always LIMIT.
    String orderId = Long.toString(System.currentTimeMillis());
    return orderLogic.createBaseOrder(OrderTypeToken.LIMIT, orderId);
  }

  /** A preview was asked for and waits for the storage permission. */
  public boolean hasPendingPreview() {
    // The flag is set by the presenter's requestOrderPreview.
    return isPendingUpdate();
  }

  public double getCurrentPrice() {
    return orderLogic.getPrice();
  }

  public void setMarketDataSubscription(OrderTypeSupplier priceSubscription) {
    orderLogic.setRecordListener(priceSubscription);
  }

  public OrderTypeSupplier getMarketDataSubscription() {
    return orderLogic.getRecordListener();
  }

  @Override
  public Record getRecord() {
    return orderLogic.getRecord();
  }

  public void setPrice(double price) {
    orderLogic.setPrice(price);
  }

  public OrderRulesResponse getRulesResponse() {
    return getOrderRules();
  }

  /** Marks the subscription (in)active while its price fields are subscribed again. */
  public void setSubscriptionActive(boolean active) {
    // The presenter clears this before replacing the market data subscription and sets it again
    // afterwards.
    setActive(active);
  }

  @Override
  public boolean allowsCostReport() {
    return true;
  }

  @Override
  public void onAttachActivity(Activity activity) {
    onAttachAlraFenActivity((AlraFenOrderEntryActivity)activity);
  }

  @Override
  public Account getAccount() {
    return orderLogic.getAccount();
  }

  public void setSelectedAccount(Account account) {
    orderLogic.setAccount(account);
  }

  @Override
  public void onCreate(Activity activity) {
    reattachActivity((AlraFenOrderEntryActivity)activity);
  }

  @Override
  public void onStart(Activity activity) {
    attachActivity((AlraFenOrderEntryActivity)activity);
  }

  public void onAttachAlraFenActivity(AlraFenOrderEntryActivity activity) {
    if (activity != null) {
      // A null activity skips storing the selections, but the logic's subscriptions are still
      // cleared and the base attach still runs.
      activity.storeSelectedValues();
    }
    // Old subscriptions are dropped before the base attach, so the attached activity starts with
    // none left from earlier.
    OrderEntryManager.unsubscribeAll(orderLogic.getSubscriptions());
    super.onAttachActivity(activity);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Subscribing after the base hook, and unsubscribing before it in onPause, keeps the logic's
    // subscriptions within the resumed period.
    orderLogic.subscribe();
  }

  @Override
  public void onPause() {
    orderLogic.unsubscribe();
    super.onPause();
  }

  public OrderEntryManager getChooserModel() {
    return orderLogic.getOrderEntry();
  }

  public void setOrderTypeMode(int orderType, boolean useOrderLimits) {
    // The presenter passes the trade button's action id here, together with its useOrderLimit
    // flag.
    orderLogic.onAction(orderType, useOrderLimits);
  }

  /**
   * Bind happens before the base onStart. reattachActivity uses the opposite order: the base
   * onCreate runs first, then bind.
   */
  public void attachActivity(AlraFenOrderEntryActivity activity) {
    orderLogic.bind(activity);
    super.onStart(activity);
  }

  public void reattachActivity(AlraFenOrderEntryActivity activity) {
    super.onCreate(activity);
    orderLogic.bind(activity);
  }

  public boolean isAllocationEnabled() {
    return orderLogic.isAllocationEnabled();
  }

  @Override
  public OrderRulesResponse getOrderRules() {
    return orderLogic.getOrderRules();
  }

  public void refreshCostImpact() {
    // Cost impact is refreshed by subscribing to the record again through the logic.
    orderLogic.subscribeRecord();
  }

}
