/*
 * Activity that shows an IAPortfolioFragment under a custom title layout whose close button
 * finishes the activity.
 */
package atws.impact.explore.iaportfolio

import android.os.Bundle
import android.widget.ImageView
import atws.activity.melneno.restapiwebapp.RestWebAppActivity
import atws.app.R

class IAPortfolioActivity : RestWebAppActivity<IAPortfolioFragment>() {

    /**
     * The fragment receives the launching intent's extras as its arguments, so both see the same
     * launch parameters.
     */
    override fun createFragment(): IAPortfolioFragment = IAPortfolioFragment().apply { arguments = intent.extras }

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun supportsTheming(): Boolean = true

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        // If the toolbar or the close button is missing, the ?. calls leave the button without a
        // listener.
        twsToolbar?.findViewById<ImageView>(R.id.ia_close_button)?.setOnClickListener {
            finish()
        }
    }

    override fun isNavigationRoot(): Boolean = false

    override fun customTitleLayoutId(): Int = R.layout.impact_window_title_ia_portfolio
}
