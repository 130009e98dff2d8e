package atws.impact.legal

import atws.activity.melneno.restapiwebapp.RestWebAppActivity

/**
 * The legal disclosures of the impact build, shown by their web app (ImpactLegalFragment).
 */
class ImpactLegalActivity : RestWebAppActivity<ImpactLegalFragment>() {

    override fun createFragment(): ImpactLegalFragment = ImpactLegalFragment().apply { arguments = intent.extras }

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun supportsTheming(): Boolean = true

    override fun isNavigationRoot(): Boolean = false
}
