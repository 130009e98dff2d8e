/*
 * Shows quotes from the selected watchlist in the trade launchpad, backed by a
 * TradeLaunchpadSubscription that supplies the records, the selected page and a row limit. View
 * creation wires the watchlist selector to a bottom sheet and registers a fragment result listener
 * that reloads the selection and refreshes the name when the sheet reports a choice. On resume the
 * layout manager is picked once: on a landscape tablet it is a grid capped at three rows, and
 * otherwise it is a horizontal list. Picking a layout also sets the subscription's row limit.
 * Record updates go to the adapter on the UI thread, and update() switches between the list and
 * the placeholder.
 */
package atws.activity.tradelaunchpad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import control.Record
import updates.RecordUpdatable
import kotlin.math.max

class TradeLaunchpadQuotesFragment : BaseFragment<TradeLaunchpadSubscription>(), RecordUpdatable {

    companion object {
        /**
         * Used only in grid mode, where the row limit becomes the column count times this value.
         */
        private const val MAX_QUOTES_ROWS_COUNT = 3
    }


    private var watchlistSelector: TextView? = null
    private var recycler: RecyclerView? = null
    private var adapter: QuotesTradeLaunchpadAdapter? = null
    private var placeholder: View? = null

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): TradeLaunchpadSubscription {
        return TradeLaunchpadSubscription(key)
    }

    override fun loggerName(): String = "TradeLaunchpadQuotesFragment"

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return checkNotNull(inflater.inflate(R.layout.tws_trade_launchpad_quotes_fragment, container, false)).also {
            initUi(it)
        }
    }

    private fun initUi(view: View) {
        watchlistSelector = view.findViewById(R.id.watchlist_selector)
        watchlistSelector?.setOnClickListener {
            TradeLaunchpadWatchlistSelectBottomSheet()
                .show(childFragmentManager, "TradeLaunchpadWatchlistSelectBottomSheet")
        }

        recycler = view.findViewById(R.id.recycler)
        // Rows change without item animations.
        recycler?.itemAnimator = null

        // The adapter shares the subscription instance that this fragment later asks for records
        // and row limits.
        adapter = QuotesTradeLaunchpadAdapter(getOrCreateSubscription() as TradeLaunchpadSubscription)
        recycler?.adapter = adapter

        placeholder = view.findViewById(R.id.placeholder)

        // Registered on childFragmentManager with this fragment as lifecycle owner. The sheet
        // shown through that manager posts its result to its parentFragmentManager, which is this
        // same manager, so the REQUEST_ID values meet. The bundle is ignored; the selection is
        // reloaded from the subscription instead.
        childFragmentManager.setFragmentResultListener(TradeLaunchpadWatchlistSelectBottomSheet.REQUEST_ID, this) { _, _ ->
            (getOrCreateSubscription() as TradeLaunchpadSubscription).reloadSelection()
            updateWlName()
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Done on resume rather than in initUi because spanCount() reads the view's measured
        // width.
        setLayoutManagerIfNeeded()
    }

    override fun onPostResumeGuarded() {
        super.onPostResumeGuarded()
        updateWlName()
    }

    private fun setLayoutManagerIfNeeded() {
        // Assigned only while absent, so the layout choice and row limit stay fixed for this view
        // instance.
        if (recycler != null && recycler?.layoutManager == null) {
            val isCurrentTablet = BaseUIUtil.isTabletNow()
            val isPortraitOrientation = BaseUIUtil.isPortraitOrientation(activity)
            recycler?.layoutManager = if (isCurrentTablet && !isPortraitOrientation) {
                val spanCount = spanCount()

                (getOrCreateSubscription() as TradeLaunchpadSubscription).setRowLimit(spanCount * MAX_QUOTES_ROWS_COUNT)

                GridLayoutManager(activity, spanCount)
            } else {
                (getOrCreateSubscription() as TradeLaunchpadSubscription).setRowLimit()

                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            }
        }
    }

    private fun spanCount(): Int {
        val itemWidth = resources.getDimensionPixelSize(R.dimen.trade_launchpad_quotes_item_width)
        val itemMargin = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin)

        val containerWidth = requireView().measuredWidth
        val containerWidthWithoutPadding =
            (containerWidth - (requireNotNull(recycler).paddingStart + requireNotNull(recycler).paddingEnd))
        // Example: a width of 1000 with 16 + 16 padding leaves 968. An item of 200 with a margin
        // of 8 on each side takes 216, and 968 / 216 = 4 columns by integer division. max keeps at
        // least one column when the width is zero or narrower than one item.
        return max(containerWidthWithoutPadding / (itemWidth + itemMargin * 2), 1)
    }

    override fun updateFromRecord(record: Record) {
        // The adapter is touched only through runOnUiThread, whatever thread delivers the record.
        runOnUiThread {
            adapter?.updateFromRecord(record)
        }
    }

    /**
     * Replaces the whole record set; an empty result hides the list and shows the placeholder
     * instead.
     */
    fun update() {
        val quotesToShow = (getOrCreateSubscription() as TradeLaunchpadSubscription).getRecordsToShow()

        adapter?.setRecords(quotesToShow)
        recycler?.isVisible = quotesToShow.isNotEmpty()
        placeholder?.isVisible = quotesToShow.isEmpty()
    }

    fun updateWlName() {
        val wlName = (getOrCreateSubscription() as TradeLaunchpadSubscription).getSelectedPageId()
        watchlistSelector?.text = wlName
        // The whole fragment view is hidden while no page id is selected.
        view?.isVisible = wlName != null
    }
}
