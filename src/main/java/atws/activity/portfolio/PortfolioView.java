/*
 * UI host for a portfolio screen: it creates its subscription key, reports and syncs its viewport
 * rows, exposes its subscription host and handles clicks on positions.
 */
package atws.activity.portfolio;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.UiHost;

import model2.ColumnModelBase;

import portfolio.PositionRecord;

public interface PortfolioView extends UiHost {
  BaseSubscription.SubscriptionKey createSubscriptionKey();

  int getViewportRowsCount();

  void viewportSynch(boolean aForce);

  PortfolioSubscriptionHost getBasePortfolioSubscription();

  void onPositionClickAction(PositionRecord aPosition);
  void onPositionItemClick(int pos, ColumnModelBase column, PositionRecord position);
}
