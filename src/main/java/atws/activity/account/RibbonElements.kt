package atws.activity.account

import account.Account2

/**
 * One cell of the portfolio ribbon. Its type picks the cell layout (RibbonAdapter uses the id as
 * the view type) and tells which element class it is.
 */
interface IRibbonElement {
    val type: RibbonElementType

    enum class RibbonElementType(val id: Int) {
        REGULAR(0),
        FUNDS_ON_HOLD(1),
        NLV_AND_PNL_METRICS(2)
    }
}

/**
 * A metric cell: the metric, its value and the account that the value belongs to. A placeholder
 * copy fills the last row and stays invisible.
 */
data class IdentifiedRibbonElement(
    val element: PortfolioRibbonData,
    val value: String,
    val account: Account2?,
    val placeholder: Boolean,
) : IRibbonElement {
    override val type get() = IRibbonElement.RibbonElementType.REGULAR

    /** The metric that identifies the cell. */
    val contract get() = element

    /** Where the cell stands: a placeholder stands after the cell that it copies. */
    val position get() = if (placeholder) 1 else 0
}

/** The funds on hold cell of the summary ribbon. */
data class ExpandableRibbonElement(
    val element: PortfolioRibbonData,
    val value: String,
    val account: Account2?,
) : IRibbonElement {
    override val type get() = IRibbonElement.RibbonElementType.FUNDS_ON_HOLD
}

/** The summary ribbon's first cell: net liquidation with the daily, realized and unrealized PnL. */
data class SimpleRibbonElement(
    val netLiquidation: String,
    val account: Account2?,
    val dailyPnl: String,
    val dailyPnlPercent: String,
    val realizedPnl: String,
    val unrealizedPnl: String,
) : IRibbonElement {
    override val type get() = IRibbonElement.RibbonElementType.NLV_AND_PNL_METRICS
}

/** The drop-down list was opened or closed by the user. */
class ToggleDropDownEvent

/** The totals were reset: the ribbon is shown again from the next totals. */
class RibbonVisibilityChangedEvent

/** The metrics' order or visibility was changed in their settings. */
class RibbonElementsReorderedEvent
