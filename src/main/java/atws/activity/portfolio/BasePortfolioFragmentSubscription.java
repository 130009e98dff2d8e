/*
 * Binds a portfolio table subscription to the life cycle of the fragment that hosts it. onResume
 * subscribes the table, re-checks the finish guard and requests the available currencies. onPause
 * unsubscribes the table, drops the stored fragment and re-checks the guard, and cleanup
 * unsubscribes the table too. Around a rebind, onPreResult unbinds the fragment's table and
 * onResult binds it again. The finish guard is a handler state that finishes whatever activity is
 * bound, and refreshGuard notifies it only while it is the current state.
 */
package atws.activity.portfolio;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.FragmentHost;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.StatefulActivityBase;

import app.bridge.SubscriptionKeys;

import currency.AvailableCurrenciesDataManager;

import app.contracts.ContractDetailsOpener;

import portfolio.PositionRecord;

import java.util.List;

public abstract class BasePortfolioFragmentSubscription extends StatefulActivityBase implements PortfolioSubscriptionHost {
  public PortfolioQueuedSubscription portfolioSubscription;
  public PortfolioWebFragment portfolioFragment;
  /**
   * When run, this handler finishes the activity bound at that moment, found through
   * finishActivity.
   */
  public final ActivityHost.ActivityHandler finishGuard = new ActivityHost.ActivityHandler(true, this::finishActivity);

  @Override
  public ExpandedRowSubscription getSubscriptionState() {
    // The cast throws ClassCastException if the state is any kind other than
    // ExpandedRowSubscription.
    return (ExpandedRowSubscription) getState();
  }

  private void finishActivity() {
    // With no bound activity, finishing is skipped.
    final Activity activity = activity();
    if (activity != null) {
      activity.finish();
    }
  }

  public BasePortfolioFragmentSubscription(PortfolioQueuedSubscription aSubscription, BaseSubscription.SubscriptionKey subscriptionKey) {
    super(subscriptionKey);
    SubscriptionKeys.register(this);
    portfolioSubscription = aSubscription;
  }

  public PortfolioQueuedSubscription getPortfolioSubscription() {
    return portfolioSubscription;
  }

  public void setPortfolioSubscription(PortfolioQueuedSubscription aPortfolioSubscription) {
    portfolioSubscription = aPortfolioSubscription;
  }

  public void openContractDetails(final PositionRecord aPosition, final Runnable contractDetailsCallback) {
    final Activity activity = activity();
    // A null or non-FragmentActivity activity only logs an error, and the callback is never handed
    // on.
    if (activity instanceof FragmentActivity) {
      new ContractDetailsOpener().openForPosition(new ActivityHost.ContextActionsRequest(), (FragmentActivity) activity, aPosition, contractDetailsCallback);
    } else {
      logger().err(".openContractDetails can't open contract details. Activity is not instance of FragmentActivity. Activity: " + activity);
    }
  }

  public PortfolioWebFragment getPortfolioFragment() {
    return portfolioFragment;
  }

  public void setPortfolioFragment(PortfolioWebFragment aFragment) {
    portfolioFragment = aFragment;
  }

  @Override
  public ActivityHost.ActivityHandler getFinishGuard() {
    return finishGuard;
  }

  @Override
  public void refreshGuard() {
    refreshHandler(finishGuard);
  }

  /** While the guard is the current state, the UI checks it again against the (re)bound activity. */
  private void refreshHandler(ActivityHost.ActivityHandler guard) {
    // This is an identity check: while any other state is current, nothing is notified.
    if (getCurrentState() == guard) {
      notifyHandler();
    }
  }

  @Override
  public void onStart(Activity ctx) {
  }

  @Override
  public void cleanup(FragmentHost result) {
    // The table is unsubscribed before the base cleanup runs.
    portfolioSubscription.unsubscribe();
    super.cleanup(result);
  }

  @Override
  public void resubscribe() {
    final FragmentHost host = fragment();
    // In both branches ignoreSubscribeRequest runs before super.resubscribe(), not instead of it.
    if (host == null) {
      logger().log("BasePortfolioFragmentSubscription.resubscribe: ignoreSubscribeRequest since no bound fragment", true);
      ignoreSubscribeRequest();
    } else if (host.getActivityIfSafe() == null) {
      logger().log("BasePortfolioFragmentSubscription.resubscribe: ignoreSubscribeRequest since fragment is not active", true);
      ignoreSubscribeRequest();
    }

    super.resubscribe();
  }

  @Override
  public void onCreate(Activity ctx) {
  }

  @Override
  public void onResume() {
    portfolioSubscription.subscribe();
    // The table is subscribed first, so the guard is re-checked against the live subscription.
    refreshGuard();

    logger().log(".onSubscribe", true);
    AvailableCurrenciesDataManager.instance.requestCurrencies(new AvailableCurrenciesDataManager.AvailableCurrencyCallback() {

      @Override
      public void onSuccess(Object result) {
        handleCurrencies((List) result);
      }

      public void handleCurrencies(List aCurrencies) {
      }

      @Override
      public void onFailure(String aFaultMessage) {

      }
    });

    // Here the base onResume runs last.
    super.onResume();
  }

  @Override
  public void onPreResult(FragmentHost result) {
    ((BasePortfolioFragment) result).unbindTable();
    super.onPreResult(result);
  }

  @Override
  public void onResult(FragmentHost result) {
    ((BasePortfolioFragment) result).bindTable();
    // The table is bound again before the base result handling.
    super.onResult(result);
  }

  @Override
  public void onPause() {
    // Unlike onResume, the base onPause runs first. Afterwards getPortfolioFragment returns null
    // until setPortfolioFragment is called again.
    super.onPause();
    portfolioSubscription.unsubscribe();
    portfolioFragment = null;
    refreshGuard();
    logger().log(".onUnsubscribe", true);
  }
}
