/*
 * An exchange chooser for order entry, built on TimeInForceEditor, that rejects the OPG exchange
 * while staged orders exist. needsConfirmation holds that rule in one place. isValidValue and
 * isSelectable2 use it to refuse such a value, getHint shows a confirmation message in place of
 * the usual hint, and showWarningDialog opens a one-button alert with the same text.
 */
package atws.shared.activity.orders

import android.view.View
import androidx.fragment.app.FragmentActivity
import app.resources2.ResourceStrings
import atws.shared.ui.AlertDialogFragment
import orders.ExchangeCapability
import orders.TimeInForce
import resources.StringIds
import text.StringUtils

abstract class OrderEntryBase<T : ExchangeCapability>(
    val dataHolder: OrderEntryDataHolder?, host: OrderPanelHost?, list: ArrayList<T>?, parentViewController: View?, listener: OrderFieldBase.ValueListener?, tag: String?
) : TimeInForceEditor(host, list as ArrayList<ExchangeCapability>?, parentViewController, listener, tag) {

    override fun getHint(): String? {
        val currentValue = currentValue as ExchangeCapability?
        return if (currentValue != null && needsConfirmation(currentValue)) {
            String.format(ResourceStrings.getString(StringIds.exchange_confirmation_required), currentValue.exchange.displayName)
        } else {
            super.getHint()
        }
    }

    override fun isValidValue(value: Any?): Boolean {
        return isSelectable2(value as ExchangeCapability?)
    }

    /**
     * Returns false when any of these hold: no data holder, no exchange, the default exchange, no
     * section controller, no staged orders, or an OCA secondary order. Only then does it compare
     * the exchange with TimeInForce.OPG. For example, with staged orders and an OPG choice it
     * returns true, so isSelectable2 rejects the value.
     */
    open fun needsConfirmation(exchange: ExchangeCapability?): Boolean {
        if (dataHolder == null) return false
        val sectionController = dataHolder.sectionController
        return if (exchange == null || ExchangeCapability.isDefault(exchange) || sectionController == null || !sectionController.hasStagedOrders() || dataHolder.isOcaSecondaryOrder) {
            false
        } else {
            StringUtils.areEqual(exchange.exchange, TimeInForce.OPG)
        }
    }

    open fun isSelectable2(selection: ExchangeCapability?): Boolean {
        // The OPG check comes before the parent's own validity check, so an OPG value is refused
        // even when the parent would accept it.
        return if (needsConfirmation(selection)) {
            false
        } else {
            super.isValidValue(selection)
        }
    }

    open fun showWarningDialog() {
        val currentValue = currentValue as ExchangeCapability?
        if (currentValue != null && needsConfirmation(currentValue)) {
            val dlg = AlertDialogFragment()
            val msg = String.format(ResourceStrings.getString(StringIds.exchange_confirmation_required), currentValue.exchange.displayName)
            val args = AlertDialogFragment.createFragmentBundle(0, null, msg, ResourceStrings.getString(StringIds.warning_dialog_button), null)
            dlg.setArguments(args)
            // The host's activity must be a FragmentActivity, or this cast throws.
            dlg.show((host.activity as FragmentActivity).supportFragmentManager, null)
        }
    }
}
