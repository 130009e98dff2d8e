/*
 * Fragment that takes record updates and gives RecurringPortfolioSubscription a counter callback
 * and a data-refresh hook.
 */
package atws.activity.portfolio;

import atws.activity.base.FragmentHost;

import records.RecordUpdatable;

public interface RecurringPortfolioCallbacks extends FragmentHost, RecordUpdatable {
  RecurringPortfolioSubscription.PositionCallback getCounterCallback();
  void updateRecurringInvestmentData();
}
