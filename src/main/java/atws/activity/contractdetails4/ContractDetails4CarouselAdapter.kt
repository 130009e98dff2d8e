/*
 * Supplies the contract details pages for a pager, one page per contract in the cached list that
 * the intent counter in the extras points to. The page count depends on the paging feature flag
 * and on whether a cached list exists. Each page is a new ContractDetailsFragment4 whose arguments
 * come from buildArguments. Those arguments carry the counter, the contract parcelable, its
 * conid/exchange, its legs position and the page index. initialPosition finds the opening page by
 * matching the extras' contract against the cached list.
 */
package atws.activity.contractdetails4

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import atws.activity.contractdetails4.components.ContractDetails4PagerFullAdapter
import atws.shared.util.OrderHelper
import control.AllowedFeatures
import app.contract.select.ContractSelectedParcelable

class ContractDetails4CarouselAdapter(activity: ContractDetailsActivity4, val extras: Bundle) :
    ContractDetails4PagerFullAdapter(activity) {
    val contracts = OrderHelper.getCachedContracts(extras.getInt("atws.intent.counter", Int.MIN_VALUE))

    /**
     * With paging on, there is one page per cached contract, or one page when no list is cached;
     * with paging off, there is always exactly one page.
     */
    override fun getItemCount() = if (AllowedFeatures.isContractDetailsPagingEnabled()) contracts?.size ?: 1 else 1

    override fun createFragment(position: Int): Fragment = ContractDetailsFragment4().also {
        it.arguments = buildArguments(position)
    }

    /** The page that opens first: the contract of the extras among the cached ones. */
    fun initialPosition(): Int = selectedContractIndex()

    fun buildArguments(position: Int): Bundle {
        val args = Bundle()
        val reqId = extras.getInt("atws.intent.counter", Int.MAX_VALUE)
        args.putInt("atws.intent.counter", reqId)
        val arg = if (contracts != null) {
            // With paging off, the only page (position 0) shows the extras' contract as found in
            // the cache, not the first cached entry.
            contracts[if (AllowedFeatures.isContractDetailsPagingEnabled()) position else selectedContractIndex()] as ContractSelectedParcelable
        } else {
            extras.getParcelable<Parcelable>("atws.contractdetails.data") as ContractSelectedParcelable?
        }
        // With no cached list and no contract in the extras, the bundle holds only the counter.
        if (arg != null) {
            args.putParcelable("atws.contractdetails.data", arg)
            args.putString("atws.activity.conidExchange", arg.conidExch())
            args.putString("atws.activity.legs.position", arg.position)
            args.putInt("atws.activity.contractdetails4.carousel_idx", position)
        }
        return args
    }

    /**
     * Scans the cached list and returns the first index whose conidExch equals the extras'
     * contract's conidExch. For example, with a cache of [A, B, C] and extras holding B, it
     * returns 1. It returns 0 when the extras hold no contract, no list is cached, or nothing
     * matches.
     */
    private fun selectedContractIndex(): Int {
        val parcelable = extras.getParcelable<Parcelable>("atws.contractdetails.data")
        if (parcelable != null) {
            val conidExchange = (parcelable as ContractSelectedParcelable).conidExch()
            contracts?.forEachIndexed { idx, contract ->
                if ((contract as ContractSelectedParcelable).conidExch().equals(conidExchange)) {
                    return idx
                }
            }
        }
        return 0
    }
}
