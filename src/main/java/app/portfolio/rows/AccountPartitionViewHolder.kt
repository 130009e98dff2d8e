/*
 * Binds an account partition row. It shows the account name with privacy-mode handling, picks a
 * section-top or plain background and disables disabled rows. When isOptionsAccount accepts the
 * row, the invest button is shown, the label and amount are hidden and the row info is kept for
 * the button's click.
 */
package app.portfolio.rows

import android.view.View
import android.widget.Button
import app.partitioned.PartitionRow
import atws.app.R
import atws.shared.activity.partitions.CymeRexRowType
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.ui.table.AdjustableTextView
import cymerex.PartitionedRowHolder
import portfolio.ia.IAPortfolioUtils
import text.StringUtils
import atws.shared.util.BaseUIUtil as ViewUtils

class AccountPartitionViewHolder(val rowView: View) : PartitionedRowHolder(rowView) {
    var selectedAccount: PartitionRow.RowInfo? = null
    var accountText: AdjustableTextView = rowView.requireViewById(R.id.acct)
    val clickListener: View.OnClickListener = View.OnClickListener {
        showSelectedAccountOptions()
    }
    var investButton: Button = itemView.requireViewById(R.id.ia_invest)

    init {
        investButton.setOnClickListener(clickListener)
    }

    /**
     * Reached only through the invest button, which is visible only after bindRow has stored
     * selectedAccount, so the !! depends on that order. A null or empty child list opens invest
     * with an empty id; otherwise the first child's accountId is used.
     */
    private fun showSelectedAccountOptions() {
        val accountId =
            when (val childRows = selectedAccount!!.childRows) {
                null,
                emptyList<PartitionRow.ChildRow>(),
                -> ""
                else -> (childRows[0] as PartitionRow.ChildRow).accountId
            }
        IAPortfolioUtils.openInvest(accountId)
    }

    /**
     * Always returns the holder's own root view, whatever view and position are passed.
     */
    override fun viewForPosition(bindView: View?, position: Int): View = rowView

    override fun bindRow( row: PartitionRow, type: CymeRexRowType?): View? {
        val rowInfo = row.rowInfo

        setRowInfo(rowInfo)

        val accountId = StringUtils.notNull(rowInfo.accountName)
        accountText.text = accountId
        PrivacyModeTextView.adjustPrivacyModeForAccount(accountText, accountId)

        // Disabled rows take the section-top background just like real section tops.
        val hasEbrowSection = rowInfo.isDisabled || rowInfo.isSectionTop
        rowView.setBackgroundResource(
            if (hasEbrowSection) {
                R.drawable.impact_partitioned_portfolio_section_top
            } else {
                R.drawable.impact_partitioned_portfolio_section_bg
            }
        )
        rowView.isEnabled = !rowInfo.isDisabled
        var optionsAccount = isOptionsAccount(rowInfo)
        if (optionsAccount) {
            investButton.visibility = View.VISIBLE
            selectedAccount = rowInfo
        } else {
            investButton.visibility = View.GONE
        }
        ViewUtils.setVisibleOrGone(labelView, !optionsAccount)
        ViewUtils.setVisibleOrGone(amountView, !optionsAccount)
        return null
    }

    /**
     * The argument must be non-null while iaPortfolioOpened is true, since the key check
     * dereferences it first. Otherwise a row qualifies only if it is an account whose value is
     * exactly the string "0". For example, "0" passes but "0.00" does not, because the strings are
     * compared, not numbers.
     */
    fun isOptionsAccount(selectedRowInfo: PartitionRow.RowInfo?) : Boolean {
        var isOptionsAccount = false
        // While the IA portfolio is open these fixed account keys always qualify
        if (IAPortfolioUtils.iaPortfolioOpened) {
            if (selectedRowInfo!!.accountKey == "DU10001." || selectedRowInfo.accountKey == "U1000001.Core")
                isOptionsAccount = true
        }
        
        return (selectedRowInfo != null && selectedRowInfo.isAccount && selectedRowInfo.value == "0") || isOptionsAccount
    }
}
