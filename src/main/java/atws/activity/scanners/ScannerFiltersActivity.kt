package atws.activity.scanners

import android.content.Context
import android.content.Intent
import atws.activity.base.BaseSingleFragmentActivity
import atws.impact.search.scanner.ScannerFiltersFragment
import atws.impact.search.scanner.ScannerInstrumentsActivity
import atws.impact.search.scanner.ScannerType

/**
 * Hosts the scanner filters of one scanner type (the ordinal under
 * ScannerInstrumentsActivity.TYPE_KEY; stocks when none is given). Applying the filters opens the
 * scanner results and closes this screen.
 */
class ScannerFiltersActivity : BaseSingleFragmentActivity<ScannerFiltersFragment>() {

    override fun createFragment(): ScannerFiltersFragment {
        val typeIndex = intent.getIntExtra(ScannerInstrumentsActivity.TYPE_KEY, -1)
        val type = if (typeIndex in ScannerType.values().indices) ScannerType.values()[typeIndex] else ScannerType.STOCKS
        return ScannerFiltersFragment.createFragment(type, false, true)
    }

    override fun supportsTheming(): Boolean = true

    companion object {
        @JvmStatic
        fun launch(context: Context) {
            context.startActivity(Intent(context, ScannerFiltersActivity::class.java).apply {
                putExtra(ScannerInstrumentsActivity.TYPE_KEY, ScannerType.STOCKS.ordinal)
            })
        }
    }
}
