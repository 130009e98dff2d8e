package atws.activity.account

import app.resources2.ResourceStrings
import atws.app.R
import portfolio.PartitionAllocationDataAdapter

/**
 * The account totals that the portfolio ribbon can show. Static items stand at fixed places; the
 * others are the metrics that the user orders and hides in the ribbon's settings, stored by id.
 */
enum class PortfolioRibbonData(
    val id: String,
    private val labelId: Int,
    val partitionAllocationDataAdapter: PartitionAllocationDataAdapter,
    val isStatic: Boolean,
    private val visibleWhenEmpty: Boolean,
) {
    NET_LIQUIDATION("NET_LIQUIDATION", R.string.NET_LIQUIDATION, PartitionAllocationDataAdapter.NET_LIQUIDATION, true, true),
    UNFORMATTED_NET_LIQUIDATION("UNFORMATTED_NET_LIQUIDATION", R.string.NET_LIQUIDATION, PartitionAllocationDataAdapter.NET_LIQUIDATION, true, true),
    DAILY_PNL("DAILY_PNL", R.string.DAILY_P_L, PartitionAllocationDataAdapter.DAILY_PNL, true, true),
    DAILY_PNL_PCT("DAILY_PNL_PCT", R.string.DAILY_P_L, PartitionAllocationDataAdapter.DAILY_PNL_PCT, true, true),
    REALIZED_PNL("REALIZED_PNL", R.string.REALIZED_PNL, PartitionAllocationDataAdapter.REALIZED_PNL, true, true),
    UNREALIZED_PNL("UNREALIZED_PNL", R.string.UNREALIZED_PNL, PartitionAllocationDataAdapter.UNREALIZED_PNL, true, true),
    FUNDS_ON_HOLD("FUNDS_ON_HOLD", R.string.FUNDS_ON_HOLD, PartitionAllocationDataAdapter.FUNDS_ON_HOLD, true, false),
    EXCESS_LIQUIDITY("EXCESS_LIQUIDITY", R.string.EXCESS_LIQUIDITY, PartitionAllocationDataAdapter.EXCESS_LIQUIDITY, false, false),
    MARKET_VALUE("MARKET_VALUE", R.string.MARKET_VALUE, PartitionAllocationDataAdapter.MARKET_VALUE, false, false);

    fun getLabel(): String = ResourceStrings.getString(labelId)

    /** Whether the item is shown while the totals carry no value for it. */
    fun visibleWhenValueIsEmpty() = visibleWhenEmpty

    companion object {
        @JvmStatic
        fun allItems() = values().toList()
    }
}
