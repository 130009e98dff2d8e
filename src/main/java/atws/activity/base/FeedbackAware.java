/*
 * Interface whose only default allows feedback exactly when AllowedFeatures.isAtwsExtendedAllowed
 * returns true.
 */
package atws.activity.base;

import control.AllowedFeatures;

public interface FeedbackAware {

    default boolean allowFeedback() {
        return AllowedFeatures.isAtwsExtendedAllowed();
    }
}
