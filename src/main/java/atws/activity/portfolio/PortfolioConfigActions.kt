/*
 * Wires the portfolio page-configuration menu's deposit, withdraw, close-positions and convert
 * buttons to their actions. Each click goes through runWithActivity, which resolves the fragment's
 * activity at click time. Control then passes to a start method that checks account permissions
 * where needed, launches the feature and dismisses the configuration dialog through the
 * ConfigMenuHost given to bindView. The fragment is the only shared state, used for its activity
 * and its child fragment manager.
 */
package atws.activity.portfolio

import android.app.Activity
import android.view.View
import android.widget.Toast
import atws.activity.base.BaseActivity
import atws.activity.closeallpositions.CloseAllPositionsActivity
import atws.activity.deposit.DepositBottomSheetFragment
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.util.ResultCallback
import accessright.LinkButtonHelper
import links.LinksDescriptor
import app.resources2.ResourceStrings
import navigation2.AssoAuthenticator
import utils.AccountPermissions

/**
 * The fragment is kept rather than an activity, so every action reads the host activity when
 * clicked, not when the view is bound.
 */
class PortfolioConfigActions(@JvmField val fragment: BasePortfolioFragment<*>) : PageConfigContext.PageConfigListener {

    /**
     * Configures and sets listeners for the interactive buttons in the provided view.
     *
     * This method specifically configures buttons for Deposits, Withdrawals, Closing Positions,
     * and Converting Currencies. Each button is linked with a specific action listener:
     *  - Deposit button: Opens the deposit bottom sheet.
     *  - Withdraw button: Opens the withdrawal link, if the account allows it.
     *  - Close Positions button: Starts the close all positions process.
     *  - Convert button: Starts the currency conversion process.
     *
     * @param view The parent view containing the buttons to configure.
     * @param configurable Handles interactions regarding the configuration context, which provides methods related to page configurations.
     */
    override fun bindView(view: View, configurable: ConfigMenuHost) {
        // Deposit and withdraw go through LinkButtonHelper with a links descriptor, while close
        // and convert get plain listeners; findViewById is nullable there, so a layout without
        // those ids simply leaves them unbound.
        LinkButtonHelper.bindLinkButton(
            view,
            R.id.depositButton,
            LinksDescriptor.TRANSFER_FUNDS_DEPOSIT,
            { onDepositClick(configurable, it) }
        )
        LinkButtonHelper.bindLinkButton(
            view,
            R.id.withdrawButton,
            LinksDescriptor.TRANSFER_FUNDS_WITHDRAWAL,
            { onWithdrawClick(configurable, it) }
        )

        view.findViewById<View?>(R.id.closePositionsButton)?.setOnClickListener {
            onClosePositionsClick(
                configurable,
                it
            )
        }
        view.findViewById<View?>(R.id.convertButton)?.setOnClickListener {
            onConvertClick(
                configurable,
                it
            )
        }
    }

    private fun onDepositClick(configurable: ConfigMenuHost, view: View) {
        runWithActivity { hostActivity ->
            startDeposit(configurable, hostActivity)
        }
    }

    private fun startDeposit(configurable: ConfigMenuHost, hostActivity: Activity) {
        DepositBottomSheetFragment.show(hostActivity)
        // The dialog closes only after the sheet is shown, and only when an activity was found.
        configurable.dismissPageConfigurationDialog()
    }

    private fun onWithdrawClick(configurable: ConfigMenuHost, view: View) {
        runWithActivity { hostActivity ->
            startWithdraw(hostActivity)
        }
        // Unlike the other handlers, the dismiss sits outside runWithActivity, so the dialog
        // closes even when the fragment has no activity.
        configurable.dismissPageConfigurationDialog()
    }

    private fun startWithdraw(hostActivity: Activity) {
        // Without withdraw permission no link is requested; a long toast reports the withdraw
        // feature as unavailable for this account instead.
        if (AccountPermissions.canWithdraw()) {
            AssoAuthenticator.requestUrlViaLinksAndProcess(
                hostActivity,
                "account_withdraw",
                true
            )
        } else {
            Toast.makeText(
                hostActivity,
                ResourceStrings.g(
                    R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                    ResourceStrings.f(R.string.WITHDRAW)
                ),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun onClosePositionsClick(configurable: ConfigMenuHost, view: View) {
        runWithActivity { hostActivity ->
            startClosePositions(configurable, hostActivity)
        }
    }

    private fun startClosePositions(configurable: ConfigMenuHost, hostActivity: Activity) {
        // Two gates in order: the account must allow closing positions, then an account must be
        // selected; each failure shows its own toast, and the dialog is dismissed in every branch.
        if (AccountPermissions.canClosePositions()) {
            if (AccountPermissions.hasSelectedAccount()) {
                // The host activity must be a BaseActivity for this cast to succeed.
                CloseAllPositionsActivity.startActivity(hostActivity as BaseActivity<*>)
            } else {
                Toast.makeText(
                    hostActivity,
                    R.string.CLOSE_POSITIONS_PLEASE_SELECT_ACCOUNT_WARNING,
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            Toast.makeText(
                hostActivity,
                ResourceStrings.g(
                    R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                    ResourceStrings.f(R.string.CLOSE_POSITIONS)
                ),
                Toast.LENGTH_LONG
            ).show()
        }
        configurable.dismissPageConfigurationDialog()
    }

    private fun onConvertClick(configurable: ConfigMenuHost, view: View) {
        runWithActivity { hostActivity ->
            startConvert(configurable, hostActivity)
        }
    }

    private fun startConvert(configurable: ConfigMenuHost, hostActivity: Activity) {
        // The portfolio fragment's child fragment manager is passed, so any fragment the call adds
        // is nested under the portfolio fragment.
        val fragmentManager = fragment.childFragmentManager
        ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(
            fragmentManager,
            hostActivity,
            "clspcsh"
        )
        configurable.dismissPageConfigurationDialog()
    }

    /**
     * When the fragment is detached, activity is null and the callback is skipped, including any
     * dismiss inside it.
     */
    private fun runWithActivity(callback: ResultCallback<Activity>) {
        val hostActivity = fragment.activity
        if (hostActivity != null) {
            callback.onResult(hostActivity)
        }
    }
}
