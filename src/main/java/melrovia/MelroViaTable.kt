/*
 * Table row whose data model answers searches by splitting the input text into records. For each
 * record, it keeps only the part before the group separator.
 */
package melrovia

import atws.activity.contractdetails2.MelroViaHeaderRow
import atws.activity.contractdetails2.MelroViaSection
import atws.activity.contractdetails2.MelroViaTableModel
import atws.shared.ui.table.ColumnLayout
import atws.shared.ui.table.FixedColumnTableModelAdapter
import atws.shared.ui.table.TableDataModel
import atws.shared.ui.table.UiHost
import com.connection.fix.FixUtils
import text.StringUtils
import utils.SplitUtils

class MelroViaTable(tableAdapterContext: UiHost, section: MelroViaSection?, model: TableDataModel?,
                            id: Int, flags: Int, layout: ColumnLayout) : MelroViaHeaderRow(tableAdapterContext, section, model, id, flags, layout) {

    override fun createDataModel(tableAdapterParam: FixedColumnTableModelAdapter?): TableDataModel {
        return object : MelroViaTableModel(this@MelroViaTable) {
            override fun getModelName(): String = "CD4RelatedPositionsTableModel"

            /**
             * Null or empty text returns an empty list. Example: "A", group separator, "x", record
             * separator, "B" yields the list A, B.
             */
            override fun searchRecords(text: String?): MutableList<String> {
                return mutableListOf<String>().apply {
                    if (StringUtils.isNotEmpty(text)) {
                        // each record is cut at the group separator; only its leading part is kept
                        for (token: String in SplitUtils.split(text!!, FixUtils.RECORD_SEP)) {
                            add(token.substringBefore(FixUtils.GRP_SEP))
                        }
                    }
                }
            }
        }
    }
}
