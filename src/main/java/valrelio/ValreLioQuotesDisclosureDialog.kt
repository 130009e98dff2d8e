/*
 * A dialog whose content is the quotes disclosure layout, inflated without a parent and set as its
 * view on construction.
 */
package valrelio

import android.content.Context
import android.view.LayoutInflater
import atws.app.R
import atws.shared.app.ActivityAwareDialog

class ValreLioQuotesDisclosureDialog(context: Context) : ActivityAwareDialog(context) {

    init {
        val inflater = LayoutInflater.from(context)
        setView(inflater.inflate(R.layout.impact_list_quotes_disclosure_dialog, null))
    }
}
