package atws.activity.contractdetails4

import app.table.KeyedTableRow
import model2.ScannerRowBase

class CheckableKeyItem(name: String, private val key: String, hidden: Boolean) : ScannerRowBase(), KeyedTableRow {
    // The name and the hidden flag are the row's own (ColumnModelBase.getName/isHidden).
    private val m_name = name

    init {
        setHidden(hidden)
    }

    override fun getName(): String = m_name

    /**
     * The checked state is stored inverted: checked means not hidden, so the two can never
     * disagree.
     */
    override fun setChecked(checked: Boolean) {
        setHidden(!checked)
    }

    override fun isChecked(): Boolean = !isHidden()

    // Selecting a row in the editor toggles its check, as ToggleState does.
    override fun isSelected(): Boolean = isChecked()

    override fun setSelected(selected: Boolean) = setChecked(selected)

    override fun getKey(): String {
        return key;
    }

    fun isEnabled(): Boolean {
        return true;
    }
}
