/*
 * Applies the picked contract to this column index through the chain subscription's
 * updateQuantity, then refreshes the details bottom sheet.
 */
package atws.impact.options

import app.contracts.ConidExchange
import kotlin.jvm.functions.Function1

class SelectColumnCallback(private val fragment: ImpactOptionChainFragment, private val columnIndex: Int) : Function1<ConidExchange, Unit> {

    override fun invoke(it: ConidExchange) {
        (fragment.getOrCreateSubscription() as ImpactOptionChainSubscription).updateQuantity(it, columnIndex)
        fragment.updateDetailsBottomSheet()
    }
}
