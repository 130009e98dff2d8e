package atws.activity.contractdetails

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by the sections of a contract details bottom sheet and its header: the sections publish
 * their order counts, position header, details and P&L here, and the header shows them in the
 * current title mode. In compact mode the sheet shows only its header.
 */
open class BottomSheetToHeaderViewModel : ViewModel() {

    /** What the sheet's header shows. */
    enum class TitleMode {
        NONE,
        POSITION,
        PARTITIONED_POSITION,
        RELATED_POSITIONS,
        ORDERS
    }

    /** Order counts of the contract: all orders, the filled ones and the open (cancellable) ones. */
    class HeaderState(val orderCount: Int, val filledCount: Int, val openCount: Int) {
        fun count(): Int = orderCount
        fun cancellableCount(): Int = openCount
    }

    /** The position's P&L figures as the header shows them. */
    data class PnlValues(
        val avgPrice: String?,
        val priceRule: Int,
        val currency: String?,
        val marketValue: String?,
        val pnl: String?,
        val pnlPercent: String?,
        val unrealizedPnl: String?,
        val unrealizedPnlPercent: String?,
        val colorMode: Int,
        val italic: Boolean
    )

    /** The position header: its symbol and whether it is split by partitions. */
    data class Header(val symbol: CharSequence?, val isPartitioned: Boolean)

    /** The position details under the header. */
    data class Details(
        val title: CharSequence?,
        val subtitle: CharSequence?,
        val titleSuffix: CharSequence?,
        val unrealizedPnl: CharSequence?,
        val realizedPnl: CharSequence?,
        val marketValue: CharSequence?,
        val orderType: Int,
        val position: CharSequence?,
        val highlighted: Boolean,
        val currency: String?
    )

    /** The parts of a contract's description a header title is built from. */
    data class HeaderArgs(
        val underlying: String?,
        val secType: String?,
        val expiry: String?,
        val strike: String?,
        val right: String?,
        val multiplier: String?,
        val orderType: Int,
        val currency: String?,
        val localSymbol: String?,
        val tradingClass: String?
    )

    /** The header title: the position header and its details. */
    data class TitleState(val header: Header?, val details: Details?)

    val headerState = MutableLiveData<HeaderState?>()
    val titleMode = MutableLiveData(TitleMode.NONE)
    val selectedOrder = MutableLiveData<Any?>()
    val pnlValues = MutableLiveData<PnlValues?>()
    val compactMode = MutableLiveData(false)
    private val header = MutableLiveData<Header?>()
    private val details = MutableLiveData<Details?>()
    private val bottomNote = MutableLiveData<CharSequence?>()
    private val melroViaCount = MutableLiveData(0)
    private val visibility = MediatorLiveData<Unit>().apply {
        addSource(titleMode) { value = Unit }
        addSource(headerState) { value = Unit }
        addSource(compactMode) { value = Unit }
    }

    fun headerState(): MutableLiveData<HeaderState?> = headerState

    fun titleMode(): MutableLiveData<TitleMode> = titleMode

    fun selectedOrder(): MutableLiveData<Any?> = selectedOrder

    fun headerStateLiveData(): MutableLiveData<Header?> = header

    fun detailsLiveData(): MutableLiveData<Details?> = details

    fun bottomNoteLiveData(): MutableLiveData<CharSequence?> = bottomNote

    /** The number of related positions the related-positions section shows. */
    fun melroViaCount(): MutableLiveData<Int> = melroViaCount

    fun isCompactMode(): Boolean? = compactMode.value

    /** True while the orders are shown in the header itself. */
    fun isInHeader(): Boolean = titleMode.value == TitleMode.ORDERS

    /** In the header, a single open order is shown on its own. */
    fun shouldShowSingleOrder(): Boolean = isInHeader() && headerState.value?.cancellableCount() == 1

    /** Changes whenever what decides the sections' visibility changes. */
    fun visibilityChanged(): LiveData<Unit> = visibility
}
