/*
 * Hosts the option-expiration list fragment in a single-fragment activity. Its title layout,
 * container type and toolbar behavior depend on whether the allocation data reports a single
 * account. Each toolbar's navigation view acts as back. An account spinner is built for each
 * toolbar on resume and destroyed on pause and on destroy, so the holder has live spinners only
 * while the activity is resumed.
 */
package atws.impact.options

import android.os.Bundle
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.BaseSingleFragmentActivity
import atws.app.R
import atws.shared.account.oe2.AccountSpinner
import atws.shared.ui.TwsToolbar
import control.ConnectionController

class ImpactOptionExpirationActivity : BaseSingleFragmentActivity<ImpactOptionExpirationListFragment>() {

    private val m_accountSpinnerHolder = mutableListOf<AccountSpinner>()

    override fun createFragment(): ImpactOptionExpirationListFragment = ImpactOptionExpirationListFragment()

    override fun enableImpactTradeLaunchpad() = false

    override fun supportsTheming() = true

    /**
     * A single account gets the plain title layout; more than one account gets the other one.
     */
    override fun customTitleLayoutId() = when {
        ConnectionController.getInstance().allocationDataHolder.isSingleAccount() -> R.layout.window_title_impact_option_list
        else -> R.layout.window_title_impact_option_list_ac
    }

    override fun allowShowNavMenu() = false

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // This runs before the super call, so the IMPACT container type is already set when base
        // creation runs; with more than one account the default stays.
        if (ConnectionController.getInstance().allocationDataHolder.isSingleAccount()) {
                setRootContainerType(BaseActivity.ContainerType.IMPACT)
        }
        super.onCreateGuarded(savedInstanceState)

        // find nav view and set listeners
        twsToolbars.forEach { toolbar ->
            toolbar.navigationView?.setOnClickListener {
                onBackPressed()
            }
        }
        // The toolbar shrinks only for a single account; otherwise it stays fixed.
        setBehaviors(if (ConnectionController.getInstance().allocationDataHolder.isSingleAccount()) BaseFragmentActivity.ToolbarBehavior.SHRINK else BaseFragmentActivity.ToolbarBehavior.NONE, false)
    }

    override fun onDestroyGuarded() {
        super.onDestroyGuarded()
        destroyAccSpinnerHolder()
    }

    override fun onPause() {
        super.onPause()
        destroyAccSpinnerHolder()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // onPause has already destroyed the previous spinners, so the list is cleared and then
        // refilled with one spinner per toolbar.
        m_accountSpinnerHolder.clear()
        twsToolbars.forEach {
            m_accountSpinnerHolder += AccountSpinner(this, it)
        }
    }

    private fun destroyAccSpinnerHolder() {
        m_accountSpinnerHolder.forEach {
            it.destroy()
        }
        m_accountSpinnerHolder.clear()
    }
}
