package atws.activity.serviceagreement

import atws.activity.base.BaseSingleFragmentActivity

/**
 * Shows the service agreement text, opened from the agreement warning.
 */
class ServiceAgreementActivity : BaseSingleFragmentActivity<ServiceAgreementFragment>() {

    override fun createFragment(): ServiceAgreementFragment = ServiceAgreementFragment()

    override fun allowShowNavMenu() = false

    override fun enableImpactTradeLaunchpad() = false
}
