/*
 * Holds immutable screen flags plus nullable one-shot event fields, declared var so they can be
 * cleared in place.
 */
package atws.activity.portfolio

data class PortfolioOrdersViewState(
    val localSearchMode: Boolean,
    val ordersReceived: Boolean,
    var localSearchModeSetEvent: PortfolioHelper?,
    var extraListenerEmitEvent: ExtraListenerEmitEvent?,
    var filterTextChangedEvent: PortfolioPlaceholder?,
    var updateSortEvent: PortfolioConstants?,
)
