/*
 * Runs the option exercise list as a portfolio fragment subscription. Its delegate state is an
 * OptionExerciseExpandedRowSubscription that uses this subscription as its key provider.
 */
package atws.activity.exercise;

import atws.activity.portfolio.BasePortfolioFragmentSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.SubscriptionDelegate;

public class OptionExerciseListSubscription extends BasePortfolioFragmentSubscription {

    public OptionExerciseListSubscription(OptionExerciseTableModel optionExerciseTableModel, BaseSubscription.SubscriptionKey key) {
        super(optionExerciseTableModel, key);
    }

    @Override
    public SubscriptionDelegate createState() {
        // Each call builds a new delegate that is bound to this subscription.
        return new OptionExerciseExpandedRowSubscription(this);
    }

    @Override
    public String loggerName() {
        return "OptionExerciseListSubscription";
    }
}
