/*
 * Shows a bottom sheet where the user picks which watchlists should hold one or more quotes, then
 * applies that choice. The companion launcher serializes the quotes into the fragment arguments
 * and shows the sheet. onCreate builds the view model from those arguments. onViewCreated sets up
 * the list, starts collecting the view model's page-name, snackbar and feedback flows, then wires
 * the buttons. Save splits the rows into selected and unselected pages for the view model, whose
 * feedback produces a summary snackbar, marks the quotes subscription's scanner as modified and
 * dismisses the sheet.
 */
package atws.fragment.addtowatchlists

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bridge.SubscriptionKeys
import app.contracts.SymbolInfo
import app.quotes.QuotesPageTracker
import app.resources2.ResourceStrings
import app.root.UiHelper
import app.selectable.SelectableItemAdapter
import app.watchlist.sync.WatchlistSyncHelper
import atws.activity.base.BaseActivity
import atws.activity.fenlemex.WatchlistNameInputFilter
import atws.app.R
import atws.shared.persistent.QuotePagePersistentItem
import atws.shared.ui.SelectableItem
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import com.google.android.material.snackbar.Snackbar
import contracts.QuotePersistentItem
import kotlinx.coroutines.launch

class AddToWatchlistsBottomSheetDialogFragment :
    TwsBottomSheetDialogFragment() {

    private lateinit var divider: View
    private lateinit var titleText: View
    private lateinit var newWatchlistButton: View
    private lateinit var saveButton: View
    private lateinit var content: View
    private lateinit var adapter: SelectableItemAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewModel: AddToWatchlistsViewModel
    /**
     * Set only by the launcher and not stored in the arguments, so a recreated instance starts
     * with null. When non-null, onPause dismisses the sheet and showSnackBar uses it as the
     * snackbar parent.
     */
    private var anchor: View? = null

    override fun loggerName(): String = "AddToWatchlistsBottomSheetDialogFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing the arguments as default args to the saved-state factory lets the view model's
        // SavedStateHandle read the serialized quotes under QUOTE_PERSISTENT_ITEM_STRING.
        viewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(requireActivity().application, this, arguments)
        )[AddToWatchlistsViewModel::class.java]
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.add_to_watchlist_bottom_sheet, container, false)
        // Kept as the parent for snackbars and as the root where initRecyclerView later finds the
        // list.
        content = root
        newWatchlistButton = root.findViewById(R.id.new_watchlist)
        saveButton = root.findViewById(R.id.save_button)
        titleText = root.findViewById(R.id.title_textview)
        divider = root.findViewById(R.id.divider)
        return root
    }

    override fun onPause() {
        super.onPause()
        // Only sheets opened with an anchor close on pause. The state-loss variant keeps the
        // dismissal from throwing if state has already been saved.
        if (anchor != null) dismissAllowingStateLoss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: the adapter must exist before collectFlows submits lists into it and
        // before the save listener reads its current list.
        initRecyclerView()
        collectFlows()
        initOnClickListeners()
    }

    private fun collectFlows() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops on pause and restarts on each resume, so the latest page list is
            // applied again when the sheet returns.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.pageNames.collect { pages ->
                    adapter.submitList(pages)
                    // Receives true when there are no pages, which disables save and hides the
                    // title and divider.
                    updateViewByListItemPresence(pages.isEmpty())
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Unlike the page list, snackbar events are collected for the whole view lifecycle,
            // not only while resumed.
            viewModel.snackBars.collect {
                context?.let { context ->
                    BaseUIUtil.showSnackbarWithIcon(context, content, it.text, it.isSuccess, -1)
                } ?: logger().err(".collectFlows Can't show snackbar. Context is absent")
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.feedback.collect { feedback ->
                val updScannersCnt = feedback.addedCnt + feedback.removedCnt
                // Example: added 1 and removed 0 gives the single-watchlist text with adding true.
                // Added 2 and removed 1 gives the plural text for 3 watchlists. A total of 0 also
                // takes the plural branch.
                if (updScannersCnt == 1) {
                    showUpdatedWatchlistPopup(
                        feedback.addedCnt > 0,
                        feedback.lastUpdatedWatchlistTitle
                    )
                } else {
                    showUpdatedWatchlistsPopup(feedback.addedCnt, feedback.removedCnt)
                }
                // The scanner flag and the dismissal wait for the active sync config's
                // runWhenReady callback and are posted through runOnUiThreadOrPlatform.
                WatchlistSyncHelper.getActiveConfig().runWhenReady {
                    BaseUIUtil.runOnUiThreadOrPlatform {
                        SubscriptionKeys.getQuotesSubscription()?.setScannerModified(true)
                        dismissAllowingStateLoss()
                    }
                }
            }
        }
    }

    private fun initOnClickListeners() {
        newWatchlistButton.setOnClickListener {
            openNewWatchListPopup()
        }
        saveButton.setOnClickListener {
            // Disabled at once so repeated taps don't send the selection twice. It is turned back
            // on only when a later non-empty page list reaches updateViewByListItemPresence.
            saveButton.isEnabled = false
            updateWatchlists(adapter.getCurrentList())
        }
    }

    private fun initRecyclerView() {
        recyclerView = content.findViewById(R.id.recycler_view)
        adapter = SelectableItemAdapter()
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /**
     * Builds the quote's display text from its contract fields and flagged state. An empty result
     * makes the popups fall back to the wording without the quote.
     */
    private fun makeDescription(pi: QuotePersistentItem) = pi.let {
        SymbolInfo.buildDisplayText(
            it.conIdEx,
            it.secType,
            it.underlying,
            it.description1,
            it.description2,
            it.description4,
            it.exchange,
            pi.isFlagged
        ).toString()
    }

    private fun openNewWatchListPopup() {
        val currentCount = WatchlistSyncHelper.getActiveConfig().getAllItems().size
        // Example: if the active config already holds MAX_PAGES items, no dialog opens and a
        // snackbar shows the limit.
        if (currentCount < QuotesPageTracker.MAX_PAGES) {
            val msg = ResourceStrings.getString(R.string.NAME_YOUR_WATCHLIST)
            val hint = ResourceStrings.getString(R.string.WATCHLIST_NAME)
            val saveTxt = ResourceStrings.getString(R.string.SAVE)
            val createTxt = ResourceStrings.getString(R.string.SAVE)
            // The entered name is checked by the view model's watchlistNameValidator.
            val editDialog = UiHelper.createInputDialog(
                R.layout.page_add_dialog,
                activity,
                103,
                msg,
                hint,
                saveTxt, createTxt,
                viewModel.watchlistNameValidator
            )
            val input = editDialog.input
            val filter = WatchlistNameInputFilter(activity)
            // Replaces any filters the input already had with the watchlist-name filter.
            input.filters = arrayOf<InputFilter>(filter)
            editDialog.dialog.show()
        } else {
            context?.let {
                BaseUIUtil.showSnackbarWithIcon(
                    it, content, ResourceStrings.getFormattedString(
                        R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                        QuotesPageTracker.MAX_PAGES
                    ), false, -1
                )
            } ?: logger().err(".openNewWatchListPopup  Can't show snackbar. Context is absent")
        }
    }

    private fun showSnackBar(text: String, lbl: String? = null, listener: View.OnClickListener? = null) {
        activity?.let {
            val fragments = it.supportFragmentManager.fragments
            // Without an explicit anchor use the coordinator of the resumed fragment or activity, else the content view
            val anchorTemp = this.anchor ?: (if (fragments.size > 1) {
                val activeFragment = fragments.firstOrNull { fragment -> fragment.isResumed }
                activeFragment?.view?.findViewById<CoordinatorLayout>(R.id.coordinator)
            } else {
                it.findViewById<CoordinatorLayout>(R.id.coordinator)
            } ?: (it as BaseActivity<*>).contentView())
            Snackbar.make(anchorTemp, text, Snackbar.LENGTH_SHORT).apply {
                // An action is attached only when a listener is given. The callers in this class
                // pass none.
                listener?.let { setAction(lbl, it) }
            }.show()
        }
    }

    internal fun showUpdatedWatchlistPopup(adding: Boolean, watchlistName: String?) {
        val descriptionItems = viewModel.addedQuotes
        // Expects at least one item in addedQuotes, since first() throws on an empty list.
        val pageTitle = makeDescription(descriptionItems.first())
        // Example: one quote with a non-empty description uses the format that names both the
        // quote and the watchlist. Several quotes, or an empty description, use the format with
        // only the watchlist name.
        val txt = if (descriptionItems.size == 1 && pageTitle.isNotEmpty()) {
            val format = when {
                adding -> ResourceStrings.getString(R.string._ADDED_TO_)
                else -> ResourceStrings.getString(R.string._REMOVED_FROM_)
            }
            format.format(pageTitle, watchlistName)
        } else {
            val format = when {
                adding -> ResourceStrings.getString(R.string.ADDED_TO)
                else -> ResourceStrings.getString(R.string.REMOVED_FROM)
            }
            format.format(watchlistName)
        }
        showSnackBar(txt)
    }

    internal fun showUpdatedWatchlistsPopup(addedCount: Int, removedCount: Int) {
        val watchlistCount = addedCount + removedCount
        val descriptionItems = viewModel.addedQuotes
        val pageTitle = makeDescription(descriptionItems.first())
        // Example: one quote with added 2 and removed 1 selects the updated-on text with the
        // quote's title and 3. The else branch is reached only when both counts are zero.
        var text = if (descriptionItems.size == 1 && pageTitle.isNotEmpty()) {
            when {
                addedCount > 0 && removedCount > 0 -> ResourceStrings.getString(R.string._UPDATED_ON_).format(
                    pageTitle,
                    watchlistCount
                )

                addedCount > 0 -> ResourceStrings.getString(R.string._ADDED_TO_).format(
                    pageTitle,
                    watchlistCount
                )

                removedCount > 0 -> ResourceStrings.getString(R.string._REMOVED_FROM_).format(
                    pageTitle,
                    watchlistCount
                )

                else -> ResourceStrings.getString(R.string._UPDATED_ON_).format(
                    pageTitle,
                    watchlistCount
                )
            }
        } else {
            // Without a single described quote, only the watchlist count is formatted in.
            when {
                addedCount > 0 && removedCount > 0 -> ResourceStrings.getString(R.string.UPDATED)
                    .format(watchlistCount)

                addedCount > 0 -> ResourceStrings.getString(R.string.ADDED_TO).format(
                    watchlistCount
                )

                removedCount > 0 -> ResourceStrings.getString(R.string.REMOVED_FROM).format(
                    watchlistCount
                )

                else -> ResourceStrings.getString(R.string.UPDATED).format(watchlistCount)
            }
        }
        // The plural noun is appended after formatting, so every format above ends just before it.
        text += " ${ResourceStrings.getString(R.string.WATCHLISTS)}"
        showSnackBar(text)
    }

    /**
     * Despite its name, the parameter is true when the list is empty. True disables save and hides
     * the title and divider; false enables save and shows them.
     */
    internal fun updateViewByListItemPresence(hasItems: Boolean) {
        if (hasItems) {
            saveButton.isEnabled = false
            titleText.visibility = View.GONE
            divider.visibility = View.GONE
        } else {
            saveButton.isEnabled = true
            titleText.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
        }
    }

    private fun updateWatchlists(items: MutableList<SelectableItem>) {
        val deletedPages = mutableListOf<QuotePagePersistentItem>()
        val addedPages = mutableListOf<QuotePagePersistentItem>()

        items.forEach {
            // Rows whose localId maps to no page are skipped. Every other row lands in exactly one
            // list, so each unselected page is passed as a deletion, and deciding what really
            // changed is left to applySelection.
            viewModel.getPage(it.localId)?.let { page ->
                if (it.selected) {
                    addedPages.add(page)
                } else {
                    deletedPages.add(page)
                }
            }
        }
        viewModel.applySelection(addedPages, deletedPages)
    }

    companion object Launcher {

        const val TAG = "ADD_TO_WATCHLISTS_BOTTOM_SHEET_DIALOG_FRAGMENT"
        const val QUOTE_PERSISTENT_ITEM_STRING = "QUOTE_PERSISTENT_ITEM_STRING"

        fun showForQuotes(
            quotes: List<QuotePersistentItem>,
            fragmentManager: FragmentManager,
            anchor: View? = null,
        ) {
            // If a sheet with this tag is already in the manager, the call does nothing, which
            // prevents stacking duplicate sheets.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                val fragment = AddToWatchlistsBottomSheetDialogFragment()
                val arguments = Bundle().apply {
                    putStringArrayList(
                        QUOTE_PERSISTENT_ITEM_STRING,
                        ArrayList(quotes.map { it.serialize() })
                    )
                }
                fragment.arguments = arguments
                // The anchor is a live view and cannot go into the bundle, so it is set directly
                // on the instance.
                fragment.anchor = anchor
                fragment.show(fragmentManager, TAG)
            }
        }

        fun showForQuote(
            quote: QuotePersistentItem,
            fragmentManager: FragmentManager,
            anchor: View? = null,
        ) {
            // A single quote is shown through the list path as a one-element list.
            showForQuotes(listOf(quote), fragmentManager, anchor)
        }
    }
}
