/*
 * Shows the IV percentile as given, passing a nullable view and false to the base column.
 */
package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

class IvPercentileColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.OPTION_IV_PERCENTILE_, view, false) {

    override fun formatValue(record: Record): String? {
        return record.ivPercentile()
    }
}
