/*
 * Fills in the warning panel of the close-currency bottom sheet. It gives the base sheet its
 * layouts, builds two warning texts from the currencies being closed, and wires the continue
 * button to request a preview. The close warning is written when the container is set up and again
 * on each updateWarningMessage call. initWarningContainer must therefore run first, since it
 * assigns the view that the update writes to.
 */
package atws.activity.fxconversion

import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import atws.app.R

import control.ConnectionController

import ui.dialog.DialogSuppressionStore

import currency.AvailableCurrenciesDataManager

import app.resources2.ResourceStrings

class CloseCurrencyBottomSheetFragment : BaseCloseCurrencyBottomSheetFragment() {

    /**
     * Assigned only in initWarningContainer. Calling updateWarningMessage before that throws an
     * uninitialised-property error.
     */
    private lateinit var m_closeCurrencyWarning: TextView

    override fun layoutResource(): Int = R.layout.close_currency_bottom_sheet

    override fun currencyRowLayout(): Int = R.layout.close_currency_row

    override fun updateWarningMessage() {
        val symbols = symbolsToDisplay(m_currenciesToClose)
        m_closeCurrencyWarning.text = getCloseCurrencyWarningText(symbols)
    }

    override fun initWarningContainer() {
        // Base setup runs before the lookups below, all of which search inside m_warningContainer.
        super.initWarningContainer()
        m_closeCurrencyWarning = m_warningContainer.findViewById(R.id.close_currency_warning)
        val fxPositionsWarning = m_warningContainer.findViewById<TextView>(R.id.fx_positions_warning)
        val symbols = symbolsToDisplay(m_currenciesToClose)
        m_closeCurrencyWarning.text = getCloseCurrencyWarningText(symbols)
        fxPositionsWarning.text = ResourceStrings.getString(R.string.CLOSE_CURRENCY_FX_POSITIONS_WARNING, symbols)
        val checkBox = m_warningContainer.findViewById<CheckBox>(R.id.dialog_check_box)
        hideDoNotShowAgainViewIfNeeded(checkBox)
        m_warningContainer.findViewById<Button>(R.id.continue_button).setOnClickListener {
            // The event is logged only when the box is ticked and the subscription manager reports
            // not allowed. The preview is requested in every case.
            if (checkBox.isChecked && !ConnectionController.instance().getSubscriptionManager().isAllowed()) {
                DialogSuppressionStore.logEvent(144)
            }
            requestPreview()
        }
    }

    private fun getCloseCurrencyWarningText(symbols: String): String {
        // When a base currency is known, it is passed as the second format argument. Otherwise the
        // other resource is formatted with the symbols alone.
        return if (AvailableCurrenciesDataManager.hasBaseCurrency()) {
            ResourceStrings.getString(
                R.string.CLOSE_CURRENCY_WARNING,
                symbols,
                AvailableCurrenciesDataManager.getBaseCurrency()
            )
        } else {
            ResourceStrings.getString(
                R.string.CLOSE_CURRENCY_WARNING_WITH_BASE_CURRENCY,
                symbols
            )
        }
    }
}
