/*
 * Decides how a currency conversion starts and offers a choice between converting and closing
 * balances. convertCurrencyOrShowDialog checks FX permission and account selection. It then either
 * opens the converter directly or asks for the base currency, and that callback shows this sheet.
 * A refusal is shown as a snackbar on a BaseActivity, or as a toast otherwise. The sheet reads a
 * trading class and a close origin from the bundle written by newInstance and builds two action
 * rows, each of which dismisses the sheet after starting its target.
 */
package atws.activity.fxconversion

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import atws.activity.base.BaseActivity
import atws.activity.converter.CloseCurrenciesActivity
import atws.activity.converter.ConverterActivity
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ThemeUtil

import currency.AvailableCurrenciesDataManager

import app.resources2.ResourceStrings

import portfolio.PositionRecord

import text.StringUtils

import utils.AccountPermissions
import utils.Logger2
import utils.SpannableTextUtils

class ConvertOrCloseCurrencyBottomSheetFragment : TwsBottomSheetDialogFragment() {

    /**
     * Picks the dark or light dialog style from the current context's theme.
     */
    override fun getTheme(): Int = if (ThemeUtil.isDarkTheme(requireContext())) {
        R.style.TwsConvertDepositDialogDark
    } else {
        R.style.TwsConvertDepositDialog
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.convert_or_close_currency_bottom_sheet, container, false)
        // Uses the same key newInstance writes. It is null when no position was given, which later
        // sends closing to the screen for all currencies.
        val symbol = arguments?.getString("atws.activity.symbol")
        val closeOrigin = arguments?.getString(CLOSE_ORIGIN)
        val containerView = rootView.findViewById<ViewGroup>(R.id.container)
        // Rows are added only while a context is available. Without one, the layout is returned
        // with no rows.
        context?.let { context ->
            containerView.addView(
                SpannableTextUtils.createActionRow(
                    context,
                    R.drawable.ic_convert_currency_alt,
                    ResourceStrings.getString(R.string.CONVERT_CURRENCIES),
                    ResourceStrings.getString(R.string.CONVERT_CURRENCIES_DESCRIPTION),
                    true
                ) {
                    openConverter(requireActivity(), symbol)
                    // dismissAllowingStateLoss lets the sheet close even if the fragment state was
                    // already saved after the new activity started.
                    this@ConvertOrCloseCurrencyBottomSheetFragment.dismissAllowingStateLoss()
                }
            )

            containerView.addView(
                SpannableTextUtils.createActionRow(
                    context,
                    R.drawable.ic_close_currency,
                    ResourceStrings.getString(R.string.CLOSE_BALANCES),
                    ResourceStrings.getString(R.string.CLOSE_BALANCES_DESCRIPTION, AvailableCurrenciesDataManager.getBaseCurrency()),
                    true
                ) {
                    // The non-null assertion relies on newInstance always storing an origin. A
                    // sheet created without that argument throws when this row is tapped.
                    openCloseCurrency(requireActivity(), symbol, closeOrigin!!)
                    this@ConvertOrCloseCurrencyBottomSheetFragment.dismissAllowingStateLoss()
                }
            )
        }

        return rootView
    }

    companion object {
        const val TAG = "ConvertOrCloseCurrencyBottomSheetFragment"
        private const val CLOSE_ORIGIN = "CLOSE_ORIGIN"

        @JvmStatic
        @JvmOverloads
        fun convertCurrencyOrShowDialog(fragmentManager: FragmentManager, activity: Activity, closeOrigin: String, account: PositionRecord? = null) {
            // The result is null when the flow goes on and a string when it stops. For example, FX
            // allowed with no account selected yields the select-account warning.
            val message = if (AccountPermissions.isFxConversionAllowed()) {
                if (AccountPermissions.isAccountSelected()) {
                    // A given position goes straight to the converter with its trading class if
                    // its portfolio code is empty, it has tag B, lacks tag C or has tag D.
                    // Otherwise, including when the position is null, the base currency is
                    // requested first.
                    if (account != null && (StringUtils.isEmpty(account.portfolioCode) || account.hasTagB() || !account.hasTagC() || account.hasTagD())) {
                        openConverter(activity, account.tradingClass)
                    } else {
                        AvailableCurrenciesDataManager.requestBaseCurrency(BaseCurrencyCallback(account, closeOrigin, fragmentManager, activity))
                    }
                    null
                } else {
                    ResourceStrings.getString(R.string.FX_CONV_PLEASE_SELECT_ACCOUNT_WARNING)
                }
            } else {
                ResourceStrings.getString(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, ResourceStrings.getString(R.string.CONVERT))
            }
            message?.let { error ->
                if (activity is BaseActivity<*>) {
                    activity.showSnackBar(error, null, null)
                } else {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                }
            }
        }

        private fun openConverter(activity: Activity, tradingClass: String?) {
            // The trading class is passed as is and may be null when no position was supplied.
            ConverterActivity.startActivity(activity as BaseActivity<*>, tradingClass)
        }

        private fun openCloseCurrency(activity: Activity?, symbol: String?, closeOrigin: String) {
            // With a symbol, the close sheet for that one currency opens. Without one, the
            // activity listing currencies to close starts instead.
            if (symbol != null) {
                BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, symbol, closeOrigin)
            } else {
                CloseCurrenciesActivity.startActivity(activity as BaseActivity<*>, closeOrigin)
            }
        }

        @JvmStatic
        fun newInstance(account: PositionRecord?, closeOrigin: String) = ConvertOrCloseCurrencyBottomSheetFragment().apply {
            arguments = Bundle().apply {
                putString("atws.activity.symbol", account?.tradingClass)
                putString(CLOSE_ORIGIN, closeOrigin)
            }
        }

        /**
         * Keeps everything needed to show the sheet once the asynchronous base-currency request
         * answers.
         */
        class BaseCurrencyCallback(val account: PositionRecord?,
                                   val closeOrigin: String,
                                   val fragmentManager: FragmentManager,
                                   val activity: Activity) :
            AvailableCurrenciesDataManager.AvailableCurrencyCallback() {

            /**
             * The user sees a fixed failure text, while the reason passed in goes only to the log.
             */
            override fun onFailure(reason: String) {
                ResourceStrings.getString(R.string.FX_CONV_GET_BASE_CURRENCY_FAILED).also { text ->
                    if (activity is BaseActivity<*>) {
                        activity.showSnackBar(text, null, null)
                    } else {
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
                    }
                }
                Logger2.error("ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog: failed to get base currency. Reason: $reason")
            }

            override fun onSuccess(objects: Any?) {
                // The result is cast to a list. The sheet is built from the account and origin
                // held by this callback, not from the list.
                showConverterDialog(objects as List<*>)
            }

            fun showConverterDialog(baseCurrencies: List<*>) {
                // Shown under TAG through the manager captured when convertCurrencyOrShowDialog
                // was called.
                newInstance(account, closeOrigin).show(fragmentManager, TAG)
            }
        }
    }
}
