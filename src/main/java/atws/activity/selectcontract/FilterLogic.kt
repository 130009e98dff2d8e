/*
 * Splits the security types for the search filter into two sections, added (selected in
 * PersistentStorage) and available (not selected), which SecTypeFilterAdapter displays. Every
 * change writes to storage first and then rebuilds both sections from it, so storage alone decides
 * which section a type is in.
 */
package atws.activity.selectcontract

import atws.shared.persistent.PersistentStorage
import app.contracts.SecType

class FilterLogic(private val secTypes: List<SecType>, private val storage: PersistentStorage) {

    class FilterSecTypeItem(val secType: SecType, val title: String, val isAvailable: Boolean)

    /**
     * Index 0 is the added section and index 1 the available one; hasAddedSecTypes,
     * hasAvailableSecTypes and rebuildSections all rely on this order.
     */
    val sections = listOf(FilterSection(isAvailable = false), FilterSection(isAvailable = true))

    val hasAddedSecTypes get() = sections[0].items.isNotEmpty()

    val hasAvailableSecTypes get() = sections[1].items.isNotEmpty()

    class FilterSection(private val isAvailable: Boolean) {
        val items = mutableListOf<FilterSecTypeItem>()
        // one extra row for the section header
        val rowCount get() = if (items.isEmpty()) 0 else items.size + 1
        fun isAvailable() = isAvailable
    }

    /**
     * Items keep the order of secTypes. For example, with three types of which one is selected,
     * section 0 gets 1 item (rowCount 2) and section 1 gets 2 items (rowCount 3).
     */
    fun rebuildSections() {
        sections[0].items.clear()
        sections[1].items.clear()
        // enabled sec types go to the "added" section, the rest to the "available" one
        secTypes.forEach {
            val sectionIndex = if (storage.isSearchFilterSelected(it)) 0 else 1
            sections[sectionIndex].items.add(
                    FilterSecTypeItem(it, it.getDisplayName(), isAvailable = sectionIndex == 1)
            )
        }
    }

    fun showAllSecTypes() {
        secTypes.forEach { storage.setSearchFilter(it, true) }
        rebuildSections()
    }

    fun toggleSecType(secType: SecType) {
        val enabled = storage.isSearchFilterSelected(secType)
        storage.setSearchFilter(secType, !enabled)
        rebuildSections()
    }

    /**
     * Must stay below the sections declaration, because property initializers and init blocks run
     * from top to bottom.
     */
    init {
        rebuildSections()
    }

}
