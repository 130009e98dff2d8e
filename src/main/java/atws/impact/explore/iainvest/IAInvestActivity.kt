package atws.impact.explore.iainvest

import atws.activity.melneno.restapiwebapp.RestWebAppActivity

/**
 * Hosts the invest web app of a model portfolio; the launching intent's extras (the model among
 * the web app parameters) become the fragment arguments.
 */
class IAInvestActivity : RestWebAppActivity<IAInvestFragment>() {

    override fun createFragment(): IAInvestFragment = IAInvestFragment().apply { arguments = intent.extras }

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun supportsTheming(): Boolean = true

    override fun isNavigationRoot(): Boolean = false
}
