/*
 * Toggles the contract's selection in the fragment's ImpactOptionChainSubscription, then refreshes
 * the selected count; any other subscription type fails the cast.
 */
package atws.impact.options

import app.contracts.ConidExchange
import kotlin.jvm.functions.Function1

class SelectOptionCallback(private val fragment: ImpactOptionChainFragment) : Function1<ConidExchange, Unit> {

    override fun invoke(it: ConidExchange) {
        (fragment.getOrCreateSubscription() as ImpactOptionChainSubscription).toggleSelection(it)
        fragment.updateSelectedCount()
    }
}
