/*
 * Tracks which condition cells are waiting for a company logo. When the logo loader reports one,
 * it replaces each waiting cell's item with a copy carrying a new market-data id and asks the
 * listener to refresh. Cells are registered in onConditionRemoved, keyed by the logo file name for
 * their conid, and unregistered in onConditionChanged. The single loader callback is attached when
 * the map goes from empty to non-empty and detached once it empties again.
 */
package atws.activity.orders.orderconditions

import atws.shared.logos.CompanyLogoLoader
import app.contracts.ConidExchange
import remotefileloader.CompanyLogoLoaderCallbacks
import utils.SpannableTextUtils
import java.util.UUID

class CompanyLogoConditionManager(val listener: ConditionRefreshListener) : ConditionCallback {
    private val cellsByLogoKey = mutableMapOf<String, MutableSet<ConditionCellRef>>()
    private val logoListener = CompanyLogoLoaderCallbacks.LogoLoadCallback { logoKey, _ ->
        val key = SpannableTextUtils.extractUrlSegment(logoKey!!)
        cellsByLogoKey[key]?.let { refs ->
            refs.forEach { ref ->
                val currentItem = ref.item as ConditionCellItem
                // Only the id changes, and a new random UUID on every load makes the copy differ
                // from the item it replaces.
                ref.item = currentItem.copyWith(
                    marketDataParam = currentItem.marketDataParam.copy(id = UUID.randomUUID().toString())
                )
            }
            listener.onRefresh()
        }
    }

    override fun onConditionChanged(item: ConditionCellItem) {
        val condIdEx = item.uiOrderConditionParam.conditionCondIdEx ?: return
        val conidex = ConidExchange(condIdEx)
        val conid = conidex.conid.toString()
        val logoKey = CompanyLogoLoader.logoFileName(conid, defaultLogoType)
        val refs = cellsByLogoKey[logoKey]
        if (refs != null) {
            // Cells are matched by item id, not by reference, so every registered cell holding
            // this item is dropped.
            refs.removeIf { ref -> ref.item.id == item.id }
            if (refs.isEmpty()) cellsByLogoKey.remove(logoKey)
        }
        // This also runs when no cell was removed, so removeListener can be called while the
        // callback is already detached.
        if (cellsByLogoKey.isEmpty())
            CompanyLogoLoader.getInstance().removeListener(logoListener)
    }

    override fun onReset() {}
    override fun onApply() {}

    override fun onConditionRemoved(conditionCellRef: ConditionCellRef) {
        val item = conditionCellRef.item as ConditionCellItem
        val condIdEx = item.uiOrderConditionParam.conditionCondIdEx ?: return

        // This is checked before inserting, so the callback is added only when the first cell is
        // registered.
        if (cellsByLogoKey.isEmpty()) {
            CompanyLogoLoader.getInstance().addListener(logoListener)
        }

        val conidex = ConidExchange(condIdEx)
        val conid = conidex.conid.toString()
        val logoKey = CompanyLogoLoader.logoFileName(conid, defaultLogoType)
        if (cellsByLogoKey.containsKey(logoKey))
            // The value is a set, so registering the same ref twice keeps one entry.
            cellsByLogoKey[logoKey]?.add(conditionCellRef)
        else
            cellsByLogoKey[logoKey] = mutableSetOf(conditionCellRef)

        // If the first load reports null, a second request is made through loadLogoForConid for
        // the same conid and logo type.
        CompanyLogoLoader.getInstance().loadLogo(conidex.conid, defaultLogoType, item.id.hashCode()) {
            if (it == null) {
                CompanyLogoLoader.getInstance().loadLogoForConid(conidex.conid, defaultLogoType)
            }
        }
    }

    companion object {
        val defaultLogoType = CompanyLogoLoader.CompanyLogoType.WHITE
    }
}
