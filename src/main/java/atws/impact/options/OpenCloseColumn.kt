/*
 * Joins a row's open and close prices into one "open/close" cell, with "-" for an empty side and
 * null when both are empty; for example, an empty open and a close of "5" give "-/5".
 */
package atws.impact.options

import android.view.View
import atws.app.R
import control.Record
import text.StringUtils

/**
 * Column that shows open and close values together
 */
class OpenCloseColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.OPEN_CLOSE, view!!) {

    override fun formatValue(record: Record): String? {
        val open = record.openPrice()
        val close = record.close()

        return when {
            StringUtils.isEmpty(open) && StringUtils.isEmpty(close) -> null
            StringUtils.isEmpty(open) -> "-/" + close
            else -> open + "/" + if (StringUtils.isEmpty(close)) "-" else close
        }
    }
}
