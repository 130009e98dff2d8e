package models

import atws.shared.ui.manageitems.IManageableItem
import atws.shared.ui.manageitems.ManageableHeaderItem
import atws.shared.ui.manageitems.ManageableItemConfig
import atws.shared.ui.manageitems.ManageableRegularItem
import atws.shared.ui.manageitems.ManageableResetItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * The model of a "manage items" list (ManageItemsAdapter): the shown items in their order, then
 * the hidden ones, each part under its header, and the row that puts the defaults back.
 * [State.visibleRange] holds the positions of the shown items in [State.items], the only rows that
 * can be dragged.
 */
open class ItemsModel(
    private val activeTitle: String,
    private val inactiveTitle: String,
    private val defaultActive: List<ManageableRegularItem>,
    private val defaultInactive: List<ManageableRegularItem>
) {

    class State {
        val activeItems: MutableList<ManageableRegularItem> = mutableListOf()
        val inactiveItems: MutableList<ManageableRegularItem> = mutableListOf()
        var visibleRange: IntRange = IntRange.EMPTY
            private set
        private var rows: List<IManageableItem> = emptyList()

        fun items(): List<IManageableItem> = rows

        /** Takes the rows as they are shown now; the shown items are the rows after the first header. */
        fun update(items: List<IManageableItem>) {
            rows = items
            val first = items.indexOfFirst { it is ManageableRegularItem && it.movable }
            visibleRange = if (first < 0) IntRange.EMPTY else first until first + activeItems.size
        }
    }

    val state = State()

    init {
        reset()
    }

    /** How many shown items are selected. */
    fun selectedCount(): Int = state.activeItems.count { it.selected }

    /** The rows for these shown items and the hidden ones of the state. */
    fun rebuildItems(active: List<ManageableRegularItem>): List<IManageableItem> {
        val rows = mutableListOf<IManageableItem>(ManageableHeaderItem(activeTitle))
        active.mapTo(rows) { it.copy(movable = true) }
        rows.add(ManageableHeaderItem(inactiveTitle))
        state.inactiveItems.mapTo(rows) { it.copy(movable = false) }
        rows.add(ManageableResetItem)
        return rows
    }

    /** Puts the default items back. */
    fun reset() {
        state.activeItems.clear()
        state.activeItems.addAll(defaultActive.map { it.copy(selected = true) })
        state.inactiveItems.clear()
        state.inactiveItems.addAll(defaultInactive.map { it.copy(selected = false) })
        state.update(rebuildItems(state.activeItems))
    }

    companion object {
        /** The stored form: {"active":[ids],"inactive":[ids]}. */
        @JvmStatic
        fun serialize(config: ManageableItemConfig): String =
            JSONObject().put("active", JSONArray(config.activeIds)).put("inactive", JSONArray(config.inactiveIds)).toString()

        @JvmStatic
        fun deserialize(text: String): ManageableItemConfig {
            val json = JSONObject(text)
            return ManageableItemConfig(ids(json.optJSONArray("active")), ids(json.optJSONArray("inactive")))
        }

        private fun ids(array: JSONArray?): List<String> =
            if (array == null) emptyList() else (0 until array.length()).map { array.getString(it) }
    }
}
