/*
 * Base subscription for the book trader screens. Order updates, failure clearing and the resume
 * and pause hooks do nothing here. Sending an order resets the shared order state holder. Refresh
 * clears the attached activity's transmit lock on the UI thread.
 */
package app.fenvenia;

import atws.activity.alrafen.BaseAlraFenActivity;
import atws.app.R;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.OrderSubscriptionLogic;
import app.resources2.ResourceStrings;

public abstract class AlraFenActivityBase extends OrderSubscriptionLogic {

  public ActivityHost.OrderStateHolder orderStateHolder = new ActivityHost.OrderStateHolder();

  public AlraFenActivityBase(BaseSubscription.SubscriptionKey key) {
    super(key);
  }

  @Override
  public void handleOrderUpdate(Long orderId, Long requestId, boolean succeeded) {
  }

  @Override
  public void clearFailedOrderState() {
  }

  @Override
  public void refresh() {
    // The lock is cleared through runOnUiThread, so refresh can be called from any thread.
    runOnUiThread(() -> clearTransmitLockOnActivity());
  }

  /**
   * Assumes the attached activity is a BaseAlraFenActivity. Does nothing while no activity is
   * attached.
   */
  public final void clearTransmitLockOnActivity() {
    BaseAlraFenActivity activity = (BaseAlraFenActivity) activity();
    if (activity != null) {
      activity.clearTransmitLock();
    }
  }

  /** Called by the book trader activity before its base resume runs. */
  public void beforeResume() {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public void sendOrder(Long requestId, Long orderId, String orderSheetImage) {
    // The holder is reset before each send; nothing else is done with the request at this level.
    orderStateHolder.reset();
  }

  public boolean isPriceValid(double priceValue) {
    // Only an exact zero is rejected, so 0.0 and -0.0 fail while a negative price such as -1.5
    // passes. A failure sets the invalid price message and calls refresh, which also clears the
    // transmit lock.
    if (priceValue == 0) {
      setMessageState(ResourceStrings.getString(R.string.INVALID_PRICE));
      refresh();
      return false;
    }
    return true;
  }
}
