/*
 * Shows a bottom sheet for one currency balance, with the currency read from its arguments. It
 * offers two action rows: one starts the converter screen with that currency preset as the From
 * side, and the other passes the currency to the close-currency sheet together with the
 * portfolio's close origin. Each row dismisses the sheet right after it launches its target.
 * newInstance is the way to create the sheet, because it stores the currency argument that both
 * rows read.
 */
package atws.impact.converter

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.bridge.AppActivityRegistry
import app.resources2.ResourceStrings
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import currency.AvailableCurrenciesDataManager
import utils.SpannableTextUtils

/**
 * The options of a currency balance (a cash position of the portfolio): convert it to another currency, or close it into
 * the base currency.
 */
class ImpactConversionOptionsBottomSheetDialog : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.convert_or_close_currency_bottom_sheet, container, false)
        // A missing or null currency still builds both rows; the converter then opens with no
        // preset extras, and the close sheet receives null.
        val currency = arguments?.getString(CURRENCY_KEY)
        val containerView = rootView.findViewById<ViewGroup>(R.id.container)
        containerView.addView(
            SpannableTextUtils.createActionRow(
                requireContext(),
                R.drawable.ic_convert_currency_alt,
                ResourceStrings.getString(R.string.CONVERT_CURRENCIES),
                ResourceStrings.getString(R.string.CONVERT_CURRENCIES_DESCRIPTION),
                true
            ) {
                openConverter(currency)
                // Dismissal allows state loss, so the sheet closes even if the click comes after
                // the fragment's state was saved.
                dismissAllowingStateLoss()
            }
        )
        // The close row's description is filled in with the base currency when the view is built,
        // so it shows the base currency as it was when the sheet opened.
        containerView.addView(
            SpannableTextUtils.createActionRow(
                requireContext(),
                R.drawable.ic_close_currency,
                ResourceStrings.getString(R.string.CLOSE_BALANCES),
                ResourceStrings.getString(R.string.CLOSE_BALANCES_DESCRIPTION, AvailableCurrenciesDataManager.getBaseCurrency()),
                true
            ) {
                BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(requireActivity(), currency, CLOSE_ORIGIN)
                dismissAllowingStateLoss()
            }
        )
        return rootView
    }

    /** The impact converter, converting from the balance's currency. */
    private fun openConverter(currency: String?) {
        // When the registry has no class for this screen name, nothing is started, but the row's
        // click still dismisses the sheet.
        val converterClass = AppActivityRegistry.screenClass("impactCurrencyConverter") ?: return
        startActivity(Intent(requireContext(), converterClass).apply {
            // Both extras are added only together: the currency, plus the flag marking it as the
            // currency to convert from.
            if (currency != null) {
                putExtra("atws.converter.fx_currency", currency)
                putExtra("atws.converter.fx_from", true)
            }
        })
    }

    companion object {
        private const val CURRENCY_KEY = "atws.impact.converter.currency"
        // The portfolio's close origin, as the main build's position click gives it.
        private const val CLOSE_ORIGIN = "cls1pch"

        @JvmStatic
        fun newInstance(currency: String?) = ImpactConversionOptionsBottomSheetDialog().apply {
            // The currency is kept in the arguments rather than a field, so it survives the
            // fragment being recreated by the framework.
            arguments = Bundle().apply { putString(CURRENCY_KEY, currency) }
        }
    }
}
