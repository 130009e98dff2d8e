package atws.ui.manageitems

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.orderstrades.OrdersTradesPageType
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.manageitems.ManageItemsAdapter
import atws.shared.ui.manageitems.ManageableItemConfig
import atws.shared.ui.manageitems.ManageableRegularItem
import models.ItemsModel

/**
 * The screen where the user orders and hides the items of one list, stored under its key
 * (PersistentStorage.saveManageableItemConfig). Leaving the screen saves the list and tells the
 * screens that show it ("atws.MANAGE_ITEMS_SAVED" with the key).
 */
class ManageItemsActivity : AppCompatActivity() {

    private lateinit var storageKey: String
    private lateinit var model: ItemsModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storageKey = intent.getStringExtra(EXTRA_STORAGE_KEY) ?: ""
        val known = knownItems(storageKey)
        model = ItemsModel(getString(titleOf(storageKey)), getString(R.string.hidden), known, emptyList())
        UserPersistentStorage.getInstance()?.manageableItemConfig(storageKey)?.let { restore(it, known) }
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        ManageItemsAdapter(list, model)
        setTitle(titleOf(storageKey))
        setContentView(list)
    }

    /** The stored list: its shown items in their order, then what it hides and what is new. */
    private fun restore(config: ManageableItemConfig, known: List<ManageableRegularItem>) {
        val byId = LinkedHashMap<String, ManageableRegularItem>()
        known.forEach { byId[it.id] = it }
        config.activeIds.forEach { id -> if (!byId.containsKey(id)) byId[id] = ManageableRegularItem(id, id) }
        config.inactiveIds.forEach { id -> if (!byId.containsKey(id)) byId[id] = ManageableRegularItem(id, id) }
        val active = config.activeIds.mapNotNull { byId[it] } + byId.values.filter { it.id !in config.activeIds && it.id !in config.inactiveIds }
        model.state.activeItems.clear()
        model.state.activeItems.addAll(active.map { it.copy(selected = true) })
        model.state.inactiveItems.clear()
        model.state.inactiveItems.addAll(config.inactiveIds.mapNotNull { byId[it] }.map { it.copy(selected = false) })
        model.state.update(model.rebuildItems(model.state.activeItems))
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            save()
        }
    }

    /** An empty list is stored only where the caller allows it. */
    private fun save() {
        val shown = model.state.activeItems.filter { it.selected }.map { it.id }
        if (shown.isEmpty() && !intent.getBooleanExtra(EXTRA_ALLOW_EMPTY, false)) {
            return
        }
        val hidden = model.state.activeItems.filter { !it.selected }.map { it.id } + model.state.inactiveItems.map { it.id }
        val storage = UserPersistentStorage.getInstance() ?: return
        storage.saveManageableItemConfig(storageKey, ManageableItemConfig(shown, hidden))
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("atws.MANAGE_ITEMS_SAVED").putExtra("atws.MANAGE_ITEMS_SAVED_STORAGE_KEY", storageKey)
        )
    }

    companion object {
        const val EXTRA_STORAGE_KEY = "atws.MANAGE_ITEMS_STORAGE_KEY"
        const val EXTRA_ALLOW_EMPTY = "atws.MANAGE_ITEMS_ALLOW_EMPTY"

        /** Opens the list stored under the key; allowEmpty lets the user hide every item. */
        @JvmStatic
        fun start(activity: Activity?, storageKey: String, allowEmpty: Boolean) {
            activity?.startActivity(
                Intent(activity, ManageItemsActivity::class.java)
                    .putExtra(EXTRA_STORAGE_KEY, storageKey)
                    .putExtra(EXTRA_ALLOW_EMPTY, allowEmpty)
            )
        }

        /** The items that the app knows for the list; others come from what is stored. */
        private fun knownItems(storageKey: String): List<ManageableRegularItem> =
            if (storageKey == "ORDERS_TRADES_PAGES") {
                OrdersTradesPageType.values().map { ManageableRegularItem(it.codeName(), it.title().toString()) }
            } else {
                emptyList()
            }

        private fun titleOf(storageKey: String): Int =
            if (storageKey == "ORDERS_TRADES_PAGES") R.string.MANAGE_TABS else R.string.RIBBON_MANAGE_METRICS
    }
}
