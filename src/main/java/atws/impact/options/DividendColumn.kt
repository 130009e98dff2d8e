package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * Shows the dividend amount verbatim; a null result passes through unchanged.
 */
class DividendColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.DIVIDEND, view!!) {

    override fun formatValue(record: Record): String? {
        return record.dividendAmount()
    }
}
