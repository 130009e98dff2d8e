package atws.activity.serviceagreement

import atws.activity.base.BaseSingleFragmentActivity

/**
 * Asks a new user to accept the service agreement before the splash screen; shown by the launcher.
 */
class ServiceAgreementWarningActivity : BaseSingleFragmentActivity<ServiceAgreementWarningFragment>() {

    override fun createFragment(): ServiceAgreementWarningFragment = ServiceAgreementWarningFragment()

    override fun allowShowNavMenu() = false

    override fun enableImpactTradeLaunchpad() = false
}
