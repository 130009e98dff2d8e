/*
 * Sort screen state; the close event listener is mutable and nullable.
 */
package app.trades.state

import trades.TradeSortMethod

data class TradesSortViewState (val selectedSortMethod: TradeSortMethod, var closeSortBottomSheetEvent: PageConfigListener?)
