/*
 * Renders the account cell of an account header row in the unlimited trades table. The column
 * reserves a minimum width from its header layout and creates an AccountHolder, which casts each
 * bound row to an AccountHeaderRow and shows its account name in a privacy-mode text view.
 */
package atws.activity.trades.unlimited

import android.view.Gravity
import android.view.View
import atws.app.R
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.TableColumn
import app.resources2.ResourceStrings
import model2.ColumnModelBase

class AccountHeaderColumn(columnId: String, index: Int) :
    TableColumn(columnId, index, Gravity.START, R.id.COLUMN_0, *arrayOf(ResourceStrings.getString(R.string.ACCOUNT))) {

    init {
        setMinWidth(R.layout.unlimited_trades_header_account_column)
    }

    override fun createViewHolder(view: View): CellHolder {
        return AccountHolder(view)
    }

    class AccountHolder(view: View) : CellHolder(view) {
        val container: View = view.findViewById(R.id.container)
        val accountText: PrivacyModeTextView = view.requireViewById<View>(R.id.text) as PrivacyModeTextView

        /**
         * The table uses the inner container as this cell's row view, not the whole inflated view.
         */
        override fun createRowView(view: View, row: ColumnModelBase): View {
            return container
        }

        override fun bind(row: ColumnModelBase) {
            bindAccount(row as UnlimitedTradesRow.AccountHeaderRow)
        }

        fun bindAccount(row: UnlimitedTradesRow.AccountHeaderRow) {
            accountText.text = row.accountName
            PrivacyModeTextView.adjustPrivacyModeForAccount(accountText, row.accountName)
        }
    }
}
