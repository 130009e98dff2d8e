package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * Shows the ex-dividend date verbatim; a null result passes through unchanged.
 */
class ExDividendDateColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.EX_DIVIDEND_DATE, view!!) {

    override fun formatValue(record: Record): String? {
        return record.dividendDate()
    }
}
