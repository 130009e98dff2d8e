/*
 * Toggles the contract's selection in the chain subscription and updates the selected count, as
 * the plain selection callback does, then also refreshes the details bottom sheet.
 */
package atws.impact.options

import app.contracts.ConidExchange
import kotlin.jvm.functions.Function1

class SelectOptionWithDetailsCallback(private val fragment: ImpactOptionChainFragment) : Function1<ConidExchange, Unit> {

    override fun invoke(it: ConidExchange) {
        (fragment.getOrCreateSubscription() as ImpactOptionChainSubscription).toggleSelection(it)
        fragment.updateSelectedCount()
        fragment.updateDetailsBottomSheet()
    }
}
