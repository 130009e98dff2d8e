package atws.activity.contractdetails4

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.jaltavio.table.OrderRow
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.HeaderArgs
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.HeaderState
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.PnlValues
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.TitleState
import atws.shared.util.BaseUIUtil

/**
 * A section of the contract details bottom sheet: a header (title, order counts, P&L) above the
 * section's order rows. Subclasses give the layouts and fill the header from the sheet's states.
 * Each hook has two names, as the subclasses use them; the property form defaults to the function.
 */
abstract class BottomSheetSectionHolder(val parentFragment: Fragment, val listener: SectionListener) {

    /** The host of the sheet's sections, told of a click on a section's order row. */
    fun interface SectionListener {
        fun onOrderRowClicked(row: OrderRow)
    }

    /** The sheet's header states, shared through the parent fragment. */
    val headerViewModel: BottomSheetToHeaderViewModel by lazy {
        ViewModelProvider(parentFragment).get(BottomSheetToHeaderViewModel::class.java)
    }

    open fun headerLayoutId(): Int = 0

    open val headerLayoutId: Int
        get() = headerLayoutId()

    open fun sectionTitle(): String = ""

    open val title: String
        get() = sectionTitle()

    open fun rowLayoutId(): Int = 0

    open val orderRowLayoutId: Int
        get() = rowLayoutId()

    /** The holder of an order row of the section. */
    open fun createRowHolder(view: View): Any? = null

    open fun createViewHolder(view: View): Any? = createRowHolder(view)

    open fun updateOrdersCount(mode: TitleMode?, headerState: HeaderState?) {}

    open fun updateHeader(titleMode: TitleMode, headerState: HeaderState?) = updateOrdersCount(titleMode, headerState)

    open fun updateTitle(titleMode: TitleMode, titleState: TitleState?) {}

    open fun updatePnlValues(mode: TitleMode?, pnlValues: PnlValues?) {}

    /** The header view, inflated from the header layout. */
    open fun inflateView(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(headerLayoutId, parent, false)

    /** The header view; it follows the sheet's states while the parent fragment's view lives. */
    open fun createView(container: ViewGroup): View = inflateView(container).also { observeStates() }

    private fun observeStates() {
        val vm = headerViewModel
        val refresh = Observer<Any?> {
            val mode = vm.titleMode.value ?: TitleMode.NONE
            updateHeader(mode, vm.headerState.value)
            updatePnlValues(mode, vm.pnlValues.value)
            updateTitle(mode, TitleState(vm.headerStateLiveData().value, vm.detailsLiveData().value))
        }
        val owner = parentFragment.viewLifecycleOwner
        vm.titleMode.observe(owner, refresh)
        vm.headerState.observe(owner, refresh)
        vm.pnlValues.observe(owner, refresh)
        vm.headerStateLiveData().observe(owner, refresh)
        vm.detailsLiveData().observe(owner, refresh)
    }

    /** The header text of a contract: underlying, expiry, strike and right, then the currency when asked for. */
    object ColorResolver {
        @JvmStatic
        fun resolve(args: HeaderArgs, context: Context?, withCurrency: Boolean): CharSequence {
            val parts = listOf(args.underlying, args.expiry, args.strike, args.right).filter { !it.isNullOrBlank() }.toMutableList()
            if (withCurrency && !args.currency.isNullOrBlank()) {
                parts.add(args.currency)
            }
            return TextUtils.join(" ", parts)
        }
    }

    companion object {
        /** The title of the details (else the header's symbol), with the title suffix when asked for. */
        @JvmStatic
        fun resolveTitle(titleState: TitleState, context: Context?, withSuffix: Boolean): CharSequence {
            val title: CharSequence = titleState.details?.title ?: titleState.header?.symbol ?: ""
            val suffix = titleState.details?.titleSuffix
            return if (withSuffix && !suffix.isNullOrEmpty()) TextUtils.concat(title, " ", suffix) else title
        }

        /**
         * Green for a gain, red for a loss; with highlight, a delayed, frozen or halted market data
         * state (color) gives its own tint instead.
         */
        @JvmStatic
        fun resolveValueColor(color: Int, value: String?, context: Context, highlight: Boolean): Int =
            BaseUIUtil.getColorForOrder(color, BaseUIUtil.getSignColor(value, context), highlight, context)
    }
}
