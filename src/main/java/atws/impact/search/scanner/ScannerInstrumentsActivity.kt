/*
 * Hosts a scanner instruments fragment in a single-fragment activity, titles it by scanner type
 * and returns a picked contract to the caller. The companion builds start intents that carry the
 * type ordinal, a flag for the filters button and the fragment's arguments; one overload loads
 * saved filter options from user storage, the other takes the options it is given. onCreateGuarded
 * reads these extras for the title and the filters button, and onNewIntentGuarded swaps in new
 * arguments when an existing instance is reused. exitActivity packs the contract with
 * createResultIntent, and callers unpack it with getResult.
 */
package atws.impact.search.scanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import atws.activity.base.BaseSingleFragmentActivity
import atws.activity.scanners.ScannerFiltersActivity
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.search.scanner.ScannerFiltersSubscription.Option
import atws.shared.persistent.UserPersistentStorage
import app.contract.select.ContractSelectedParcelable
import org.json.JSONObject
import utils.Logger2

class ScannerInstrumentsActivity : BaseSingleFragmentActivity<ScannerInstrumentsFragment>(), ImpactQuotesPredefinedFragment.Callback {

    override fun supportsTheming(): Boolean = true

    override fun supportsWideScreen(): Boolean = true

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun allowShowNavMenu(): Boolean = false

    public override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        setupTitleText()
        setupBackPressed()
        // The same flag picks the title layout in customTitleLayoutId, so the filters view is
        // looked up only when that layout was inflated; the safe call still skips wiring if the
        // view is absent.
        if (intent.getBooleanExtra(CAN_OPEN_FILTERS_KEY, false)) {
            findViewById<View?>(R.id.filters)
                    ?.setOnClickListener {
                        startActivity(Intent(this, ScannerFiltersActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            // Passes on this activity's type ordinal, or -1 when the extra is
                            // missing.
                            putExtra(TYPE_KEY, intent.getIntExtra(TYPE_KEY, -1))
                        })
                    }
        }
    }

    override fun onNewIntentGuarded(intent: Intent) {
        super.onNewIntentGuarded(intent)
        // A start intent with CLEAR_TOP and SINGLE_TOP reuses a running instance and lands here,
        // so the existing fragment gets the new arguments instead of being recreated.
        fragment()
                ?.arguments = intent.getBundleExtra(ARGUMENTS_KEY)
    }

    /**
     * Called through ImpactQuotesPredefinedFragment.Callback; the result must be set before finish
     * so the caller receives it.
     */
    override fun exitActivity(contractSelectedParcelable: ContractSelectedParcelable) {
        setResult(Activity.RESULT_OK, createResultIntent(contractSelectedParcelable))
        finish()
    }

    override fun createFragment() =
            ScannerInstrumentsFragment().apply {
                arguments = intent.getBundleExtra(ARGUMENTS_KEY)
            }

    override fun customTitleLayoutId() =
            if (intent.getBooleanExtra(CAN_OPEN_FILTERS_KEY, false))
                R.layout.window_title_scanner_instrument
            else
                R.layout.window_title_nofyi_back

    private fun setupBackPressed() {
        twsToolbar?.navigationView?.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setupTitleText() {
        val typeIndex = intent.getIntExtra(TYPE_KEY, -1)
        // -1 is the getIntExtra default, so it means TYPE_KEY was never set; any other value is
        // read as the ordinal that createStartIntent stored, and values() maps it back to the
        // type.
        val type = if (typeIndex == -1) {
            Logger2.warning("No Type is provided in ScannerResultsActivity's Intent. That is wrong. It must have this value. Fall back to Type.STOCKS.")
            ScannerType.STOCKS
        } else
            ScannerType.values()[typeIndex]

        setTitle(type.actionStringId)
    }

    companion object {
        const val ARGUMENTS_KEY = "atws.impact.search.scanner.ScannerInstrumentsActivity.ARGUMENTS_KEY"
        private const val RESULT_KEY = "atws.impact.search.scanner.ScannerInstrumentsActivity.RESULT_KEY"
        private const val CAN_OPEN_FILTERS_KEY = "atws.impact.search.scanner.ScannerInstrumentsActivity.CAN_OPEN_FILTERS_KEY"
        const val TYPE_KEY = "atws.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY"

        @JvmStatic
        fun createStartIntent(context: Context, type: ScannerType, sharedInstruments: Boolean, canOpenFilters: Boolean): Intent {
            val filters: ArrayList<Option> = ArrayList<Option>()
                    .apply {
                        UserPersistentStorage.getInstance()
                                ?.let { storage ->
                                    // Stored options are JSON objects separated by U+FFFC
                                    storage.scannerOptions(type.displayName)!!
                                            .split("\ufffc")
                                            .toTypedArray()
                                            .forEach {
                                                if (it.isNotEmpty()) {
                                                    add(Option(JSONObject(it)))
                                                }
                                            }
                                }
                    }
            return Intent(context, ScannerInstrumentsActivity::class.java).apply {
                putExtra(TYPE_KEY, type.ordinal)
                putExtra(CAN_OPEN_FILTERS_KEY, canOpenFilters)
                putExtra(ARGUMENTS_KEY, ScannerInstrumentsFragment.createArguments(type, filters, sharedInstruments))
                // These flags let an existing instance be reused, so the new extras arrive through
                // onNewIntentGuarded. The overload below sets no flags.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }

        @JvmStatic
        fun createStartIntent(context: Context, type: ScannerType, options: ArrayList<Option>, sharedInstruments: Boolean, canOpenFilters: Boolean): Intent {
            return Intent(context, ScannerInstrumentsActivity::class.java).apply {
                putExtra(TYPE_KEY, type.ordinal)
                putExtra(CAN_OPEN_FILTERS_KEY, canOpenFilters)
                putExtra(ARGUMENTS_KEY, ScannerInstrumentsFragment.createArguments(type, options, sharedInstruments))
            }
        }

        @JvmStatic
        fun getResult(data: Intent) = data.getParcelableExtra<ContractSelectedParcelable?>(RESULT_KEY)

        fun createResultIntent(contractInfo: ContractSelectedParcelable) = Intent().apply {
            putExtra(RESULT_KEY, contractInfo)
        }
    }
}
