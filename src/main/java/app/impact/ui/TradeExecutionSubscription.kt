/*
 * Subclasses TradeDetailsController only to choose which market data fields a trade detail
 * reports; the execution id, trade time and key go to the parent unchanged.
 */
package app.impact.ui

import atws.activity.trades.TradeDetailsController
import atws.shared.activity.base.BaseSubscription
import app.marketdata.IntFlags
import app.marketdata.MarketDataField

class TradeExecutionSubscription(execId: String,
                                 tradeTime: String,
                                 key: BaseSubscription.SubscriptionKey) : TradeDetailsController(execId, tradeTime, key) {
    /**
     * Builds a new IntFlags on every call from the fifteen listed fields, so adding or removing a
     * field here changes the column set this class returns.
     */
    override fun getColumns(): IntFlags = IntFlags(MarketDataField.EXECUTION_ID,
                MarketDataField.TRADE_TIME,
                MarketDataField.COMP,
                MarketDataField.ORDER_ID,
                MarketDataField.FIELD_1,
                MarketDataField.LOCAL_SYMBOL_2,
                MarketDataField.CUSIP,
                MarketDataField.FIELD_18,
                MarketDataField.FIELD_15,
                MarketDataField.FIELD_16,
                MarketDataField.CURRENCY,
                MarketDataField.SIDE_3,
                MarketDataField.FIELD_578,
                MarketDataField.SPREAD_PCT,
                MarketDataField.FIELD_46)
}
