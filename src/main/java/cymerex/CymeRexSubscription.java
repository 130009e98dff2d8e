package cymerex;

import atws.activity.portfolio.BasePortfolioFragmentSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.SubscriptionDelegate;

/**
 * Subscription of a partitioned portfolio fragment: ties the partitioned table model to the fragment's lifecycle.
 */
public class CymeRexSubscription extends BasePortfolioFragmentSubscription {

    public CymeRexSubscription(CymeRexTableModel tableModel, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(tableModel, subscriptionKey);
    }

    @Override
    public SubscriptionDelegate createState() {
        return new ExpandedRowSubscription(this);
    }

    @Override
    public String loggerName() {
        return "CymeRexSubscription";
    }
}
