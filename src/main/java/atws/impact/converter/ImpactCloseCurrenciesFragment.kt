/*
 * Supplies the Impact content layout for the close-currencies screen and uses the activity's
 * converter button as the continue button. Account changes are ignored here. When asked, it opens
 * the close-currency bottom sheet with the filtered currencies and the position key from its
 * arguments.
 */
package atws.impact.converter

import android.os.Bundle
import android.view.View
import android.widget.Button
import account.Account
import atws.activity.converter.BaseCloseCurrenciesFragment
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment
import atws.app.R
import utils.BaseUtils

class ImpactCloseCurrenciesFragment : BaseCloseCurrenciesFragment<ImpactCloseCurrenciesActivity>() {

    override fun contentResId() = R.layout.impact_close_currencies
    override fun initSpecialUi(mainView: View, savedInstanceState: Bundle?) {
        // The button is looked up in the activity's view hierarchy, not in this fragment's view.
        continueButton(activity().findViewById<Button>(R.id.converter_btn))
    }

    override fun callbackAccountChanged(account: Account?) {}

    override fun openCloseCurrencyBottomSheet() {
        val selectedCurrencies = StringBuilder()
        // let also runs when subscription is null, because the call is .let and not ?.let. The
        // null list then reaches the empty check and only logs a warning.
        subscription?.getFilteredCurrencies().let { currencies ->
            if (BaseUtils.isNullOrEmpty(currencies)) {
                BaseUtils.warning("Trying to open Close Currency bottom sheet w/o selection...")
            } else {
                // Each code is followed by a comma, so USD and EUR give "USD,EUR," with a trailing
                // comma.
                currencies!!.forEach { currency ->
                    selectedCurrencies.append(currency.currencyCode()).append(",")
                }
                BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(
                    activity(),
                    childFragmentManager,
                    selectedCurrencies.toString(),
                    arguments?.getString("atws.act.contractdetails.orderOrigin"),
                    null,
                    null,
                )
            }
        }
    }
}
