package atws.activity.contractdetails4

import app.table.KeyedTableRow
import model2.ScannerRowBase

class CheckableKeyItem(val name: String, private val key: String, var hidden: Boolean) : ScannerRowBase(), KeyedTableRow {

    /**
     * The checked state is stored inverted: checked means not hidden, so the two can never
     * disagree.
     */
    override fun setChecked(checked: Boolean) {
        hidden = !checked
    }

    override val isChecked: Boolean
        get() = !hidden

    override fun getKey(): String {
        return key;
    }

    override fun isEnabled(): Boolean {
        return true;
    }
}
