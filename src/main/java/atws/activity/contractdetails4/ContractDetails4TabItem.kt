/*
 * Presents a contract details tab descriptor as a keyed table row, keyed by the tab's
 * one-character code. Selection is delegated to ScannerRowBase, while the checked state is always
 * false and ignores updates.
 */
package atws.activity.contractdetails4

import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor
import model2.ScannerRowBase
import app.table.KeyedTableRow

class ContractDetails4TabItem(val tabDescriptor: ContractDetails4TabDescriptor) : ScannerRowBase(), KeyedTableRow {
    val title: String
        get() = tabDescriptor.title(null)

    val code: Char
        get() = tabDescriptor.code()

    override fun getKey() = code.toString()

    // Tabs are not checked, so the row keeps its own selection.
    override fun isSelected(): Boolean = super<ScannerRowBase>.isSelected()

    override fun setSelected(selected: Boolean) = super<ScannerRowBase>.setSelected(selected)

    override fun isChecked() = false

    override fun setChecked(b: Boolean) {}
}
