/*
 * Owner of a portfolio table subscription, which exposes its state, its finish guard and that
 * guard's refresh, and the table data subscription.
 */
package atws.activity.portfolio;

import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.StateHost;

public interface PortfolioSubscriptionHost {
  StateHost getSubscriptionState();

  ActivityHost.ActivityHandler getFinishGuard();
  void refreshGuard();

  /** The table data subscription of the host. */
  PortfolioQueuedSubscription getPortfolioSubscription();
}
