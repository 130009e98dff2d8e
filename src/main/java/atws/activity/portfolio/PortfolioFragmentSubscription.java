/*
 * Portfolio subscription whose state is an ExpandedRowSubscription. It requests the base column
 * flags plus the contract id field, and builds that set once per state object, then caches it.
 */
package atws.activity.portfolio;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.SubscriptionDelegate;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

public class PortfolioFragmentSubscription extends BasePortfolioFragmentSubscription {

  public PortfolioFragmentSubscription(PortfolioTableModel portfolioTableModel, BaseSubscription.SubscriptionKey subscriptionKey) {
    super(portfolioTableModel, subscriptionKey);
  }

  @Override
  public SubscriptionDelegate createState() {
    return new ExpandedRowSubscription(this) {
      public IntFlags cachedColumns = null;

      @Override
      public String getLogName() {
        return "PortfolioFragmentSubscription.ExpandedRowSubscription";
      }

      @Override
      public IntFlags buildColumns() {
        // The first call copies the base flags into a new IntFlags and adds CONID. Later calls
        // return that same object, so base changes made after the first call are not picked up.
        if (cachedColumns == null) {
          final IntFlags columns = new IntFlags(super.buildColumns());
          columns.add(MarketDataField.CONID);
          cachedColumns = columns;
        }
        return cachedColumns;
      }
    };
  }

  @Override
  public String loggerName() {
    return "PortfolioFragmentSubscription";
  }
}
