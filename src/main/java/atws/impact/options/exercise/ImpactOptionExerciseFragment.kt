/*
 * Extends the option-exercise screen. After base creation it wires every toolbar view found under
 * "FAQ" to open the "options_exercise" FAQ. It also makes the base fragment build its web
 * subscription as an ImpactOptionExerciseSubscription.
 */
package atws.impact.options.exercise

import android.os.Bundle
import android.view.View

import atws.activity.exercise.OptionExerciseFragment
import atws.activity.exercise.OptionExerciseWebSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.FaqUtils
import atws.shared.web.WebAppParams

class ImpactOptionExerciseFragment : OptionExerciseFragment() {
    override fun loggerName(): String = "ImpactOptionExerciseFragment"

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The ?. chain skips the wiring when there is no toolbar accessor or no view matches; each
        // match is cast to View.
        this.twsToolbarAccessor()?.findViewInToolbar("FAQ")?.forEach {
            FaqUtils.setFaqClickListener(it as View, "options_exercise")
        }
    }

    override fun createSubsctionInstance(key: BaseSubscription.SubscriptionKey, initData: WebAppParams): OptionExerciseWebSubscription =
        ImpactOptionExerciseSubscription(key, initData)
}
