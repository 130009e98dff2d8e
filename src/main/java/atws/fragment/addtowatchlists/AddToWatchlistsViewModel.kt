/*
 * Backs a screen where quotes, passed in through the saved state as strings, are added to or
 * removed from watchlist pages. Each addQuotes call rebuilds the active watchlist pages into
 * selectable items published on pageNames, and keeps them by id so getPage can map a selected item
 * back to its page. applySelection syncs the selected pages first, then on the UI thread adds and
 * removes the quotes and emits one feedback model with counts. The name validator emits snack bars
 * when it rejects a name, and on a successful create request it puts the new page at the top of
 * the list.
 */
package atws.fragment.addtowatchlists

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import app.navigation.NavigationHub
import app.bridge.SubscriptionKeys
import app.watchlist.sync.WatchlistSyncHelper
import atws.activity.quotes.QuotesSubscription2
import atws.app.R
import atws.shared.activity.quotes.QuotePageType
import atws.shared.fenlemex.WatchlistToCcpStorageMgr
import atws.shared.persistent.QuotePagePersistentItem
import atws.shared.ui.SelectableItem
import atws.shared.util.BaseUIUtil
import atws.shared.util.StringValidator
import contracts.QuotePersistentItem
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import app.resources2.ResourceStrings
import atws.shared.persistent.AppSettings
import app.quotes.QuotePage
import utils.ResultCallback

class AddToWatchlistsViewModel(
        savedStateHandle: SavedStateHandle
) : ViewModel() {
    /**
     * Result of one applySelection run: how many pages actually changed, plus the title and row
     * position of the last page that changed, with position -1 when none did.
     */
    data class WatchlistUpdateFeedbackModel(
            val addedCnt: Int,
            val removedCnt: Int,
            val lastUpdatedWatchlistTitle: String,
            val indexOnWatchlistsScreen: Int,
    )

    data class SnackBarModel(
            val isSuccess: Boolean,
            val text: String,
    )

    /**
     * Insertion-ordered, keyed by the SelectableItem ids, so an item the screen reports can be
     * resolved to its page. Filled by addQuotes and by a successful watchlist creation.
     */
    private val pagesByLocalId = LinkedHashMap<String, QuotePagePersistentItem>()

    /**
     * A new validator is made on each read. Each check also starts creating the watchlist when the
     * name passes.
     */
    val watchlistNameValidator: StringValidator
        get() = StringValidator { watchlistName -> validateWatchlistName(watchlistName) }

    private val _pageNames = MutableStateFlow<List<SelectableItem>>(emptyList())
    val pageNames: StateFlow<List<SelectableItem>> = _pageNames

    /**
     * There is no replay, so a value emitted while nothing collects is lost. The one-slot buffer
     * lets tryEmit succeed for a collector that is still busy.
     */
    private val _snackBars = MutableSharedFlow<SnackBarModel>(
        extraBufferCapacity = 1,
    )
    val snackBars: SharedFlow<SnackBarModel> = _snackBars

    private val _feedback = MutableSharedFlow<WatchlistUpdateFeedbackModel>(
        extraBufferCapacity = 1,
    )
    val feedback: SharedFlow<WatchlistUpdateFeedbackModel> = _feedback

    /**
     * Accumulates across every addQuotes call. It drives the enabled and checked state and is the
     * item set added or removed in computeFeedback.
     */
    val addedQuotes = ArrayList<QuotePersistentItem>()

    /**
     * A missing key gives an empty list, which still builds the page list.
     */
    init {
        addQuotes(
            savedStateHandle.get<List<String>>("QUOTE_PERSISTENT_ITEM_STRING")?.map { s -> QuotePersistentItem(s) } ?: emptyList()
        )
    }

    fun getPage(localId: String): QuotePagePersistentItem? = pagesByLocalId[localId]

    /**
     * Quotes are appended before the rebuild so that each page's enabled state counts all of them.
     */
    fun addQuotes(quotesToAdd: List<QuotePersistentItem>) {
        addedQuotes += quotesToAdd
        val pages = buildWatchlistPages()
        pagesByLocalId += pages.map { it.key.localId to it.value }
        _pageNames.value = pages.keys.toList()
    }

    /**
     * Builds the selectable items for all watchlist pages.
     *
     * @return a mapping of [SelectableItem] to the [QuotePagePersistentItem] it represents
     */
    fun buildWatchlistPages(): Map<SelectableItem, QuotePagePersistentItem> {

        // Only QuotePagePersistentItem entries of WATCHLIST type from the active config are
        // offered.
        val watchlistPages = WatchlistSyncHelper.getActiveConfig().getAllItems().filterIsInstance<QuotePagePersistentItem>().filter {
            it.pageType == QuotePageType.WATCHLIST
        }
        var pageNameId = 0
        // an item is enabled only if adding the quotes keeps the watchlist
        // within the maximum number of rows
        return watchlistPages.associate { watchlist ->
            // pages without a local id get a generated one
            val id = watchlist.id.takeUnless { it.isNullOrEmpty() } ?: "ATWVM${pageNameId++}"

            // With one quote, an item is checked when its page already holds it. It stays enabled
            // while there is room, or when already present so it can be unchecked. With a limit of
            // 50, a 50-row page lacking the quote is disabled.
            val checkedItem = if (addedQuotes.size == 1) {
                val containsItemIn =
                    WatchlistSyncHelper.containsItemIn(addedQuotes.first(), watchlist.getAllItems())
                val isEnabled =
                    watchlist.getAllItems().size < AppSettings.MAX_ROWS || containsItemIn
                SelectableItem(id, watchlist.getName(), isEnabled, containsItemIn) to watchlist
            } else {
                val quotes = watchlist.getAllItems()
                val items =
                    addedQuotes.count { !WatchlistSyncHelper.containsItemIn(it, quotes) }
                val isEnabled =
                    (watchlist.getAllItems().size + items) <= AppSettings.MAX_ROWS
                SelectableItem(
                    id,
                    watchlist.getName(),
                    isEnabled,
                    false
                ) to watchlist
            }
            checkedItem
        }
    }

    /**
     * Only the selected pages go to the sync. Feedback is computed in its completion callback.
     */
    fun applySelection(
        selected: List<QuotePagePersistentItem>,
        unselected: List<QuotePagePersistentItem>,
    ) {
        WatchlistToCcpStorageMgr.syncWatchlistsThen(
            selected
        ) {
            postUpdateFeedback(selected, unselected)
        }
    }

    private fun postUpdateFeedback(
        selected: List<QuotePagePersistentItem>,
        unselected: List<QuotePagePersistentItem>,
    ) {
        // computeFeedback changes pages and emits to flows, so it is moved onto the UI thread or
        // the platform's equivalent.
        BaseUIUtil.runOnUiThreadOrPlatform {
            computeFeedback(
                selected,
                unselected,
            )
        }
    }

    /**
     * addItems and removeItems return a row position, or -1 when nothing changed. Only changed
     * pages are counted, and pages that findPage cannot resolve are skipped. Removals run after
     * additions, so their title and position win. For example, two changed selected pages and one
     * changed unselected page give addedCnt 2, removedCnt 1, with the title and index taken from
     * the removed page.
     */
    private fun computeFeedback(
        selected: List<QuotePagePersistentItem>,
        unselected: List<QuotePagePersistentItem>,
    ) {
        val all = addedQuotes
        var lastUpdatedPageName = ""
        var indexOnWatchlistsScreen = -1
        var addedCnt = 0
        var removedCnt = 0
        selected.forEach {
            val page = WatchlistSyncHelper.findPage(it)
            if (page != null) {
                val position = WatchlistSyncHelper.addItems(
                    page,
                    all
                )
                if (position != -1) {
                    lastUpdatedPageName = page.getName()
                    addedCnt++
                    indexOnWatchlistsScreen = position
                }
            }
        }
        unselected.forEach {
            val page = WatchlistSyncHelper.findPage(it)
            if (page != null) {
                val position = WatchlistSyncHelper.removeItems(
                    page,
                    all
                )
                if (position != -1) {
                    lastUpdatedPageName = it.getName()
                    removedCnt++
                    indexOnWatchlistsScreen = position
                }
            }
        }
        _feedback.tryEmit(
            WatchlistUpdateFeedbackModel(
                addedCnt = addedCnt,
                removedCnt = removedCnt,
                lastUpdatedWatchlistTitle = lastUpdatedPageName,
                indexOnWatchlistsScreen = indexOnWatchlistsScreen
            )
        )
    }

    /**
     * Returns true once the name is non-blank and not taken and creation has been requested. The
     * outcome arrives later through the callback, so true does not mean the page exists yet.
     */
    private fun validateWatchlistName(watchlistName: String?): Boolean {

        if (watchlistName.isNullOrBlank()) {
            _snackBars.tryEmit(
                SnackBarModel(
                    isSuccess = false,
                    text = ResourceStrings.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY),
                )
            )
            return false
        }
        // Exact, case-sensitive match against the names of the pages held by id.
        if (pagesByLocalId.values.any { it.getName() == watchlistName }) {
            _snackBars.tryEmit(
                SnackBarModel(
                    isSuccess = false,
                    text = ResourceStrings.getString(R.string.PAGE_NAME_ALREADY_USED)
                )
            )
            return false
        }

        WatchlistToCcpStorageMgr.addWatchlistByName(watchlistName, object :ResultCallback<Any?>{
            // Shows the same name-in-use message whatever the reason.
            override fun onError(reason: String) {
                _snackBars.tryEmit(
                    SnackBarModel(
                        isSuccess = false,
                        text = ResourceStrings.getString(R.string.PAGE_NAME_ALREADY_USED)
                    )
                )
            }

            override fun onSuccess(result: Any?) {
                val watchlist = QuotePage(
                    watchlistName,
                    false,
                    WatchlistSyncHelper.defaultWatchlistName
                ).let(::QuotePagePersistentItem)
                // The id is derived from the map size: with 3 pages stored, the id is ATWVM3.
                val localId = "ATWVM${pagesByLocalId.size}"
                pagesByLocalId[localId] = watchlist
                // The new page is placed first, enabled and already checked.
                _pageNames.value = buildList {
                    add(SelectableItem(localId, watchlistName, true, true))
                    addAll(_pageNames.value)
                }
                // The name is formatted into the success text. After that, quote pages reload only
                // if the active subscription is a QuotesSubscription2.
                _snackBars.tryEmit(
                    SnackBarModel(
                        isSuccess = true,
                        text = String.format(
                            ResourceStrings.getString(R.string.WATCHLIST_HAS_BEEN_ADDED_TO_YOUR_TABS_),
                            watchlistName
                        )
                    )
                )
                (SubscriptionKeys.getQuotesSubscription() as? QuotesSubscription2)?.reloadPages(false)
            }

        })
        return true
    }

    companion object

}
