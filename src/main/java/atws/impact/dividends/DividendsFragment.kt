/*
 * Shows a contract's dividend history as a fixed-column table, with a progress bar while data
 * loads. onCreateGuarded obtains a DividendsSubscription keyed by the
 * "atws.activity.conidExchange" argument, and onViewCreatedGuarded binds the list, spinner and
 * adapter. Callers then switch between displayLoading and displayDividends, which toggle
 * visibility and, for dividends, rebuild the table rows. Both display methods touch lateinit
 * views, so they work only after onViewCreatedGuarded has run.
 */
package atws.impact.dividends

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.resources2.ResourceStrings
import atws.activity.base.BaseFragment
import atws.activity.base.SectionFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter
import atws.shared.ui.table.FixedColumnTableLayoutManager
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView
import atws.shared.ui.table.TableLayoutRegistry
import atws.shared.ui.table.DividerItemDecoration2
import atws.shared.ui.table.UiHost
import dividends.ContractAdjustment
import dividends.DividendRow
import dividends.DividendsSubscription

class DividendsFragment : BaseFragment<DividendsSubscription>() {

  companion object {
    /**
     * The arguments are copied with putAll into a fresh Bundle, so later puts to the caller's
     * bundle do not change this fragment's arguments.
     */
    fun newInstance(arguments: Bundle) = DividendsFragment().apply {
      val args = Bundle()
      args.putAll(arguments)
      setArguments(args)
    }
  }

  private lateinit var m_dividendList: RecyclerView
  private lateinit var m_progressBar: ProgressBar
  private lateinit var m_adapter: DividendsAdapter

  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    // getOrCreateSubscription builds through the createSubscription override below when none
    // exists yet.
    getOrCreateSubscription()
  }

  override fun onCreateViewGuarded(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.dividends_fragment, container, false)
    return view
  }

  override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
    super.onViewCreatedGuarded(view, savedInstanceState)
    m_progressBar = view.findViewById(R.id.progressBar)
    m_adapter = DividendsAdapter(this)
    m_dividendList = view.findViewById<OneWayScrollPaceableRecyclerView>(R.id.dividend_list).apply {
      // The table layout manager is capped by the max_scroll dimension.
      layoutManager = FixedColumnTableLayoutManager(context, ResourceStrings.getDimensionPixelSize(R.dimen.max_scroll), 0)
      addItemDecoration(DividerItemDecoration2(context))
      // With no item animator, a full row replacement redraws at once instead of animating each
      // change.
      itemAnimator = null
      // Horizontal scrolling is turned off for this table.
      allowHorizontalScroll(false)
      adapter = m_adapter
    }
  }

  /**
   * The conidExchange argument is required; if it is absent, the !! throws NullPointerException.
   */
  override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, vararg args: Any?) = DividendsSubscription(
    requireArguments().getString("atws.activity.conidExchange")!!, createSubscriptionKey()
  )

  /**
   * Display dividends
   */
  fun displayDividends(dividendRowList: List<ContractAdjustment>) {
    // The list is shown and the spinner hidden before rows are replaced, so an empty list leaves a
    // visible table with no data rows.
    m_dividendList.visibility = View.VISIBLE
    m_progressBar.visibility = View.GONE

    m_adapter.replaceDividends(dividendRowList)
  }

  /**
   * Display loading progress
   */
  fun displayLoading() {
    m_dividendList.visibility = View.GONE
    m_progressBar.visibility = View.VISIBLE
  }

  /**
   * Uses a row layout, a fake row layout and a header layout, with column layout shared through
   * the registry under the IMPACT_DIVIDENDS id.
   */
  class DividendsAdapter(uiHost: SectionFragment) : BaseFixedColumnTableRowAdapter(
    UiHost.FragmentUiHost(uiHost), R.layout.impact_dividend_row, R.layout.predefined_quote_row_fake,
    R.layout.impact_table_header_row,
    TableLayoutRegistry.getInstance().getOrCreateLayout(TABLE_LAYOUT_ID, TABLE_LAYOUT_ID)
  ) {
    fun replaceDividends(newRows: List<ContractAdjustment>) {
      // Every call discards all previous rows. For example, passing three adjustments yields
      // exactly three DividendRow entries, whatever was shown before.
      getRows().clear()
      getRows().addAll(newRows.map { DividendRow(it) })
      // The table redraws only after the row list is fully rebuilt.
      notifyChange()
    }

    override fun getScrollCellGroupId() = R.id.row_scrollable

    companion object {
      private const val TABLE_LAYOUT_ID = "IMPACT_DIVIDENDS"
    }
  }
}
