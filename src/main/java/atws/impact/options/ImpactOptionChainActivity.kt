/*
 * Starts the option chain screen. The start intent carries the combo start params under the
 * fragment's START_PARAMS key, and createFragment hands the whole extras bundle to the fragment,
 * which reads them back. The navigation menu stays hidden on this screen.
 */
package atws.impact.options

import android.app.Activity
import android.content.Context
import android.content.Intent
import atws.activity.base.BaseSingleFragmentActivity
import atws.shared.options.OptionsUtils

/** Shows the option chain of an underlying (ImpactOptionChainFragment), started with its start params. */
class ImpactOptionChainActivity : BaseSingleFragmentActivity<ImpactOptionChainFragment>() {

    companion object {
        @JvmStatic
        fun createStartIntent(context: Context, params: OptionsUtils.ComboWebAppStartParamsWithFlag): Intent =
            Intent(context, ImpactOptionChainActivity::class.java).putExtra(ImpactOptionChainFragment.START_PARAMS, params)

        /**
         * Builds the same intent as createStartIntent, using the activity only as the context.
         */
        @JvmStatic
        fun getStartActivityIntent(activity: Activity, params: OptionsUtils.ComboWebAppStartParamsWithFlag): Intent =
            createStartIntent(activity, params)
    }

    override fun createFragment(): ImpactOptionChainFragment = ImpactOptionChainFragment().apply {
        arguments = intent.extras
    }

    override fun allowShowNavMenu() = false
}
