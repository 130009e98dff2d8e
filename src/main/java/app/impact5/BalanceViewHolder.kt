/*
 * Shows the balances area of an order preview, either as a table or as a warning text. Through
 * tableChangeListener it tells its owner whether the table can be used.
 */
package app.impact5

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import app.flags.OrderPreviewModel
import app.resources2.ResourceStrings
import atws.app.R
import atws.impact.converter.ImpactConverterFragment
import java.text.NumberFormat
import text.StringUtils
import utils.Logger2

class BalanceViewHolder(
    view: View,
    private val tableChangeListener: (Boolean) -> Unit
) : ImpactBaseViewHolder(view) {

    private val balanceProgress: View = view.findViewById(R.id.balance_progress)
    private val tableGroup: Group = view.findViewById(R.id.table_group)
    private val warningMessage: TextView = view.findViewById(R.id.warning_message)
    private val balancesLabel: TextView = view.findViewById(R.id.balances_label)

    init {
        // Both amounts start at zero until preview data arrives.
        fromAmount.text = "0"
        toAmount.text = "0"
    }

    override fun currencyFormat(): NumberFormat = ImpactConverterFragment.currencyFormatter()

    override fun bindData(response: OrderPreviewModel.OrderPreviewInfo?) {
        // Only the first comment is shown. With no response or no comments, showWarning gets an
        // empty string.
        if (response != null && Logger2.isNotEmpty(response.comments())) {
            showWarning(response.comments().first())
        } else {
            showWarning("")
        }
    }

    /**
     * The listener gets true only when the preview has no error message.
     */
    override fun showBalances(impactResponse: OrderPreviewModel.OrderPreviewInfo) {
        balanceProgress.visibility = View.GONE
        tableGroup.visibility = View.VISIBLE
        balancesLabel.setText(R.string.BALANCES)
        tableChangeListener(impactResponse.errorMessage() == null)
    }

    private fun showWarning(message: String) {
        // An empty message is replaced by the generic server communication error text.
        val text = if (StringUtils.isNullOrEmpty(message)) ResourceStrings.getString(R.string.ERROR_COMMUNICATING_WITH_SERVER) else message
        balanceProgress.visibility = View.GONE
        balancesLabel.setText(R.string.WARNING)
        // A warning always reports the table as unusable, even when the warning comes from a
        // preview comment.
        tableChangeListener(false)
        warningMessage.visibility = View.VISIBLE
        warningMessage.text = text
    }
}
