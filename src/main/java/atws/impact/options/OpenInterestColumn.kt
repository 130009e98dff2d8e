package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * Shows the string from J2 verbatim; a null result passes through unchanged.
 */
class OpenInterestColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.OPTION_OPEN_INTEREST, view!!) {
    override fun formatValue(record: Record): String? {
        return record.J2()
    }
}
