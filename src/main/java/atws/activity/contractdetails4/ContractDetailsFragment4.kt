/*
 * A single carousel page of contract details. onViewCreatedGuarded builds the price panel, the
 * buttons panel and a ViewPager2 of tabs linked to a TabLayout. onDestroyViewGuarded releases the
 * panel and clears every view reference. Record changes reach the price panel through
 * updateFromRecordUi. The buttons panel reads its state (loaded, editable, tradable, active) from
 * this fragment's ContractDetailsFlags methods, which read the contract details data. Back presses
 * and dialog requests go first to the child details fragments in the tabs.
 */
package atws.activity.contractdetails4

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import atws.activity.contractdetails.ActivityHost
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails2.ContractDetailsFlags
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.util.BaseUIUtil
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import control.MktDataChangesSet
import control.Record

/**
 * One page of ContractDetailsActivity4's carousel: the details of one contract. It shows the price
 * panel, the buttons panel and the contract's tabs; its subscription holds the tabs.
 */
class ContractDetailsFragment4 : ContractDetails4BaseFragment<ContractDetails4Subscription>(),
    ContractDetailsFlags, ActivityHost, PricePanelListener {

    /**
     * These view-bound fields are null outside the view's lifetime, so every use goes through a
     * null check.
     */
    private var pricePanel: PricePanelViewModel4? = null
    private var buttonsPanel: ContractDetails4ButtonsPanelAdapter? = null
    private var tabsAdapter: ContractDetails4TabsPagerAdapter? = null
    private var tabsPager: ViewPager2? = null
    private var toolbar: View? = null

    override fun loggerName() = "ContractDetailsFragment4"

    /**
     * extraData is not passed on; the subscription gets only the key, the logic and the data.
     */
    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        data: ContractDetailsData,
        vararg extraData: Any
    ) = ContractDetails4Subscription(key, fragLogic, data)

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.contract_details_fragment_4, container, false)

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val data = fragmentLogic().getContractDetailsData()
        toolbar = view.findViewById(R.id.twsToolbar0)
        // The panel gets the record as it is now; later values arrive through updateFromRecordUi.
        pricePanel = PricePanelViewModel4(view, view.findViewById(R.id.appBarLayout), this, record(),
            data.dataSource, savedInstanceState, subscription).also {
            it.setListener(this)
            it.setupPrivacyToggle()
        }
        buttonsPanel = ContractDetails4ButtonsPanelAdapter(this)
        val adapter = ContractDetails4TabsPagerAdapter(this, data)
        tabsAdapter = adapter
        val pager: ViewPager2 = view.findViewById(R.id.viewpager)
        tabsPager = pager
        pager.adapter = adapter
        // The mediator asks the adapter for each tab's title by position, so the labels follow the
        // adapter's page order.
        TabLayoutMediator(view.findViewById<TabLayout>(R.id.tabs), pager) { tab, position -> tab.text = adapter.getPageTitle(position) }.attach()
    }

    override fun onDestroyViewGuarded() {
        // The panel is released before its reference is cleared; the other fields are only
        // references and are just nulled.
        pricePanel?.release()
        pricePanel = null
        buttonsPanel = null
        tabsAdapter = null
        tabsPager = null
        toolbar = null
        super.onDestroyViewGuarded()
    }

    /** The section's record binder hands each change of the record to the price panel. */
    override fun updateFromRecordUi(r: Record, changedFields: MktDataChangesSet?) {
        pricePanel?.updateFromRecord(r)
    }

    fun toolbar(): View? = toolbar

    /** The feedback button of this page's own toolbar, tagged "feedback" as in the activities' toolbars. */
    fun feedbackView(): View? = toolbar?.findViewWithTag("feedback")

    fun notificationsView(): View? = pricePanel?.notificationButtonView

    fun setupPrivacyMode() {
        pricePanel?.updatePrivacyToggle()
    }

    fun refreshButtonsPanel() {
        // The buttons are rebuilt first, and only then is the panel refreshed with them.
        buttonsPanel?.let {
            it.rebuild()
            it.updatePanel()
        }
    }

    /** The page configuration menu for this contract and the tab shown. */
    fun configItemsList(): List<PageConfigContext>? {
        // Returns no menu before the view exists or while there are no tabs; otherwise the menu is
        // built for the tab at pager.currentItem.
        val adapter = tabsAdapter ?: return null
        val pager = tabsPager ?: return null
        if (adapter.itemCount == 0) return null
        return ContractDetails4Menu.buildMenuItems(fragmentLogic().getContractDetailsData(), this, adapter.getTabDescriptor(pager.currentItem))
    }

    fun onConfigMenuDismissed() {
        // Hides the price panel's menu highlighter; with no panel, nothing happens.
        pricePanel?.let { dismissHighlighter(it.pageConfigMenuHighlighter) }
    }

    override fun showHighlighter(highlighter: View?) {
        BaseUIUtil.setVisibleOrGone(highlighter, true)
    }

    override fun dismissHighlighter(highlighter: View?) {
        BaseUIUtil.setVisibleOrGone(highlighter, false)
    }

    /** The visible details fragments of the tabs are asked; the first that consumes the press ends it. */
    override fun onBackPressed(): Boolean =
        ContractDetails4Fragment.findDetailsFragments(childFragmentManager) { it.isVisible }
            .any { (it as ContractDetails4Fragment).onBackPressed() }

    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity?): Dialog? {
        // Each details fragment under the child manager is asked in turn, and the first non-null
        // dialog is returned; the base class is asked only if none of them makes one.
        for (f in ContractDetails4Fragment.collectDetailsFragments(childFragmentManager)) {
            (f as ContractDetails4Fragment).onCreateDialog(id, args, activity)?.let { return it }
        }
        return super.onCreateDialog(id, args, activity)
    }

    override fun childNavigation(isEnabled: Boolean) {
    }

    // ContractDetailsFlags: the host of this page's buttons panel
    override fun record(): Record = fragmentLogic().getRecord()

    /**
     * True once the chart periods are loaded; isEditable, below, waits for the combo instead.
     */
    override fun isLoaded() = fragmentLogic().getContractDetailsData().isAvailableChartPeriodsLoaded

    override fun isEditable() = fragmentLogic().getContractDetailsData().isComboLoaded

    /**
     * Active only while the fragment is resumed.
     */
    override fun isActive() = isResumed

    /**
     * Visible only while the contract can be traded.
     */
    override fun isVisiblePanel() = fragmentLogic().getContractDetailsData().canTrade()

    override fun getPanelView(): View? = findViewById(R.id.buttons_panel)

    override fun handleClick(viewId: Int) {
        val data = fragmentLogic().getContractDetailsData()
        // Clicks are ignored once the fragment has no activity.
        val activity = activity ?: return
        when (viewId) {
            // Buy and sell share one call that differs only in the side character, 'B' or 'S'.
            R.id.btn_buy, R.id.btn_sell ->
                ContractDetailsActUtils.openOrderActivity(this, record(), null, data.dataCache, if (viewId == R.id.btn_buy) 'B' else 'S', false)
            R.id.create_alert -> ContractDetails4Menu.createPriceAlert(data, activity)
            // The watchlist sheet gets the panel's button when the panel exists; otherwise null is
            // passed.
            R.id.add_to_watchlist -> AddToWatchlistsBottomSheetDialogFragment.showForQuote(data.dataCache.quoteItem, childFragmentManager, buttonsPanel?.addToWatchlistButton)
        }
    }
}
