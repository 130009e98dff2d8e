/*
 * Hosts the symbol search fragment in a full-screen, themed activity and starts it through a
 * caller's result launcher. The companion's launch builds the intent, and createFragment passes
 * the intent's extras to the fragment as its arguments. The fragment reads these same key
 * constants from its arguments and uses SYMBOLS again for the returned selection.
 */
package atws.activity.trades.symbolsearch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import atws.activity.base.BaseSingleFragmentActivity

class SymbolSearchActivity : BaseSingleFragmentActivity<SymbolSearchFragment>() {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Called before the base onCreateGuarded, so the feature is set before any base setup that
        // follows it.
        setFeatureFullscreen()
        super.onCreateGuarded(savedInstanceState)
    }

    override fun supportsTheming() = true

    /**
     * The intent's extras are handed over unchanged as fragment arguments; when launched with no
     * symbols they carry none of the search keys.
     */
    override fun createFragment(): SymbolSearchFragment = SymbolSearchFragment.create(intent.extras)

    override fun supportsWideScreen() = true

    override fun enableImpactTradeLaunchpad() = false

    companion object {
        const val SYMBOLS = "SYMBOL_SEARCH_FILTERS"
        const val SELECTED_SYMBOLS = "SELECTED_SYMBOL_SEARCH_FILTERS"
        const val DATES = "SYMBOL_SEARCH_DATES"
        const val CAPPED = "SYMBOL_SEARCH_CAPPED"

        /**
         * Java-callable entry point that only forwards to launch.
         */
        @JvmStatic
        fun startActivityForResult(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>,
            symbols: String?,
            selectedSymbols: String?,
            dates: String?,
            capped: Boolean?
        ) {
            launch(activity, launcher, symbols, selectedSymbols, dates, capped)
        }

        fun launch(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>,
            symbols: String?,
            selectedSymbols: String?,
            dates: String?,
            capped: Boolean?
        ) {
            val intent = Intent(activity, SymbolSearchActivity::class.java)
            // Search extras are only passed along when there are symbols to choose from
            symbols?.let {
                intent.putExtra("atws.activity.transparent", true)
                intent.putExtra(SYMBOLS, it)
                intent.putExtra(SELECTED_SYMBOLS, selectedSymbols)
                intent.putExtra(DATES, dates)
                // The fragment reads CAPPED with getBoolean, which gives false when the key is
                // absent.
                intent.putExtra(CAPPED, capped)
            }
            // The selection comes back through the launcher's registered callback in the caller,
            // not through this class.
            launcher.launch(intent)
        }
    }
}
