/*
 * Option-exercise web subscription whose only change from its parent is reporting
 * UNSUBSCRIBE_ON_DISCONNECT as its survival level; ImpactOptionExerciseFragment creates it through
 * createSubsctionInstance.
 */
package atws.impact.options.exercise

import atws.activity.exercise.OptionExerciseWebSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams

class ImpactOptionExerciseSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams) :
    OptionExerciseWebSubscription(subscriptionKey, webAppParams) {

    override fun survivalLevel(): BaseSubscription.SurvivalLevel {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT
    }
}
