/*
 * Impact variant of the close-currency bottom sheet. It supplies its own layouts and fills the
 * warning title and residual-amount description from the display symbols of the currencies to
 * close. It also wires the do-not-show-again checkbox and the continue button to requestPreview.
 * updateWarningMessage rebuilds both texts the same way, so it needs initWarningContainer to have
 * assigned the lateinit views first.
 */
package atws.impact.converter

import android.view.View
import android.widget.Button
import android.widget.TextView
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment
import atws.app.R
import control.ConnectionController
import currency.AvailableCurrenciesDataManager
import app.resources2.ResourceStrings
import ui.dialog.DialogSuppressionStore

class ImpactCloseCurrencyBottomSheetFragment : BaseCloseCurrencyBottomSheetFragment() {
    override fun layoutResource(): Int = R.layout.impact_close_currency_bottom_sheet

    override fun initWarningContainer() {
        // The super call runs before the lookups below, which all read from m_warningContainer.
        super.initWarningContainer()
        m_warningTitle = m_warningContainer.findViewById(R.id.close_currency_warning_title) as TextView
        m_warningDescription = m_warningContainer.findViewById(R.id.close_currency_warning_description) as TextView
        val currenciesStr: String = symbolsToDisplay(m_currenciesToClose)
        m_warningTitle.text = getCloseCurrencyWarningTitle(currenciesStr)
        m_warningDescription.text = ResourceStrings.getString(R.string.THERE_MAY_BE_A_SMALL_RESIDUAL_WARNING, currenciesStr)
        val checkbox = m_warningContainer.findViewById<View>(R.id.dialog_check_box)
        hideDoNotShowAgainViewIfNeeded(checkbox)
        // Clicking the checkbox stores suppression id 144 only when the session is not read-only,
        // and in either case it continues to the preview, as the continue button does.
        checkbox.setOnClickListener {
            if (!ConnectionController.getInstance().getSubscriptionManager().isReadOnly()) {
                DialogSuppressionStore.setDoNotShowAgain(144)
            }
            requestPreview()
        }
        (m_warningContainer.findViewById(R.id.continue_button) as Button).setOnClickListener { requestPreview() }
    }

    override fun currencyRowLayout(): Int = R.layout.impact_close_currency_row

    private fun getCloseCurrencyWarningTitle(currenciesToSell: String): String {
        val result: String
        // The title names the target currency when one exists; otherwise it says the currencies
        // convert to base currency.
        if (AvailableCurrenciesDataManager.hasTargetCurrency()) {
            val quoted = AvailableCurrenciesDataManager.targetCurrency()
            // The !! throws if the string lookup returns null; the same holds in the else branch.
            result = ResourceStrings.getString(R.string.THIS_REQUEST_WILL_CONVERT_X_TO_Y, currenciesToSell, quoted)!!
        } else {
            result = ResourceStrings.getString(R.string.THIS_REQUEST_WILL_CONVERT_X_TO_BASE_CURRENCY, currenciesToSell)!!
        }
        return result
    }

    override fun updateWarningMessage() {
        val currenciesStr: String = symbolsToDisplay(m_currenciesToClose)
        m_warningTitle.text = getCloseCurrencyWarningTitle(currenciesStr)
        m_warningDescription.text = ResourceStrings.getString(R.string.THERE_MAY_BE_A_SMALL_RESIDUAL_WARNING, currenciesStr)
    }

    /**
     * Reading either view before initWarningContainer assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var m_warningTitle: TextView
    private lateinit var m_warningDescription: TextView
}
