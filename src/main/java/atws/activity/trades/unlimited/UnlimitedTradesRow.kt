/*
 * Represents the rows of a trades list as three row kinds, each returning a fixed Type from
 * rowType so callers can branch on it; date header rows also carry a mutable amount and an
 * optional label.
 */
package atws.activity.trades.unlimited

import java.util.Date
import model2.ColumnModelBase
import ws.services.AggTradeDataService

abstract class UnlimitedTradesRow : ColumnModelBase() {

    enum class Type {
        TRADE,
        ACCOUNT_HEADER,
        DATE_HEADER
    }

    abstract val rowType: Type

    class AccountHeaderRow(val accountName: String) : UnlimitedTradesRow() {
        override val rowType: Type
            get() = Type.ACCOUNT_HEADER
    }

    class TradeRow(val trade: AggTradeDataService.Trade) : UnlimitedTradesRow() {
        override val rowType: Type
            get() = Type.TRADE
    }

    class DateHeaderRow(
        val date: Date,
        private val label3: String?
    ) : UnlimitedTradesRow() {

        /**
         * Starts at 0.0 and nothing in this class changes it, so whoever builds the row must set
         * it.
         */
        var amount = 0.0

        override val rowType: Type
            get() = Type.DATE_HEADER

        /**
         * Returns the constructor's label3 unchanged, so it is null whenever no label was passed.
         */
        val label: String?
            get() = label3
    }
}
