/*
 * Order-book section of a contract-details page, drawn by AlraFenLogic2 over the levels layout and
 * fed by a BookSubscription keyed on the contract's conidEx. The fragment creates the logic with
 * its root view and subscription, hides the contract and watermark panels, and forwards
 * recentering to the logic. The subscription registers with the page's SubscriptionHost, pauses
 * with the fragment and releases the logic on detach. On attach, it resumes the book only when a
 * pending request no longer matches the current trade account, then reattaches the logic.
 */
package atws.activity.contractdetails4.section

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.alrafen.AlraFenLogic2
import app.alrafen.OrderScreenHost
import app.fenvenia.AbstractAlraFenSubscription
import atws.activity.base.ActivityHost
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails.SubscriptionHost
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.DefaultTradeAccountManager
import orders.OrderRulesResponse
import text.StringUtils
import utils.OptionalValue

class ContractDetails4BookFragment : ContractDetails4BaseFragment<ContractDetails4BookFragment.BookSubscription?>(), OrderScreenHost {

    /**
     * Null until onCreateViewGuarded runs; every use goes through a null check.
     */
    private var m_logic: AlraFenLogic2? = null

    override fun getIntent(): Intent? {
        return activity?.intent
    }

    override fun closeScreenWhenError(): Boolean {
        return false
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root: View = inflater.inflate(R.layout.alrafen_levels_new, container, false)
        m_logic = AlraFenLogic2(this, root, inflater, getOrCreateSubscription())
        return root
    }

    protected override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val contractInfo: View? = view.findViewById<View>(R.id.contract_panel)
        // Either panel may be absent from the layout; findViewById then returns null and nothing
        // is hidden.
        contractInfo?.visibility = View.GONE

        val warning: View? = view.findViewById<View>(R.id.watermark_sub_panel_id)
        warning?.visibility = View.GONE
    }

    override fun openJaltaVio() {
    }

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any
    ): BookSubscription? {
        val record = contractDetailsData.record()
        val conidExch = record.conidEx()
        // The subscription's contract is the record's conidEx, taken from the page data; extraData
        // is not used.
        return BookSubscription(key, fragLogic, conidExch)
    }

    override fun recenterTable(position: Int) {
        val logic = m_logic
        logic?.recenter(position)
    }

    override fun startActivityRWMode(intent: Intent) {
       roRwSwitchLogic().startInRwMode(intent)
    }

    class BookSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, conidExch: String)
        : AbstractAlraFenSubscription(key, conidExch) {

        init {
            val subscriptionManager: SubscriptionHost? = fragLogic.subscriptionManager
            if (subscriptionManager != null) {
                subscriptionManager.registerSubscription(this, fragLogic.carouselIdx)
            } else {
                logger().err(".constructor can't register subscription. CD subscription manager was not found")
            }
        }

        /**
         * The target is cast to OrderScreenHost; a null target gives null.
         */
        override fun orderScreenHost(): OrderScreenHost? = target as OrderScreenHost?

        override fun onFragmentPaused(fragment: ActivityHost?) {
            super.onFragmentPaused(fragment)
            this.pause()
        }

        override fun loggerName(): String {
            return "ContractDetails4BookSubscription"
        }

        override fun onFragmentDetached(fragment: ActivityHost?) {
            super.onFragmentDetached(fragment)
            if (fragment is ContractDetails4BookFragment) {
                val logic = fragment.m_logic
                logic?.release()
            }
        }

        override fun onFragmentAttached(fragment: ActivityHost?) {
            super.onFragmentAttached(fragment)
            // Without a trade account manager, the book is not resumed here at all.
            DefaultTradeAccountManager.getInstance().ifPresent { tradeAccountManager: DefaultTradeAccountManager? ->
                if (isPendingRequest) {
                    val orderRules: OrderRulesResponse? = getRulesResponse()
                    val selection = tradeAccountManager!!.resolveSelection(OptionalValue.ofNullable(orderRules))
                    // Example: the last rules allocated account A and the resolved selection is
                    // still A, so the lambda returns and the earlier response stands; a default
                    // selection or a different account falls through to resume().
                    if (selection != DefaultTradeAccountManager.defaultSelection) {
                        val orderAccount = selection.account
                        val presetAccount = orderRules?.priceIncrementRules?.allocation
                        if (StringUtils.isEqualNullSafe(orderAccount, presetAccount)) {
                            return@ifPresent  // No need to reload if current account is equals to account from last request.
                        }
                    }
                    resume()
                }
            }
            // return@ifPresent only leaves the lambda, so the logic is reattached in every case.
            if (fragment is ContractDetails4BookFragment) {
                fragment.m_logic?.attach()
            }
        }
    }
}
