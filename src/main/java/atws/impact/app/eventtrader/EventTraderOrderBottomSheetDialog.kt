/*
 * Event-trader sheet for an order the app can't handle itself. The OrderRecord3 is flattened into
 * UnsupportedOrderData in the fragment arguments. The sheet then shows the order's title and
 * subtitle, plus a message naming the contract. The SSO request carries only the order id.
 */
package atws.impact.app.eventtrader

import android.os.Bundle
import android.view.View
import app.contracts.ConidExchange
import app.contracts.SymbolInfo
import app.contractdetails.sheet.OrderRowHolder
import app.resources2.ResourceStrings
import atws.app.R
import atws.impact.transactionhistory.UnsupportedOrderData
import orders.OrderRecord3
import utils.FeaturesHelper

class EventTraderOrderBottomSheetDialog : EventTraderBottomSheetDialog<UnsupportedOrderData>() {

    companion object {
        const val TAG = "EventTraderOrderBottomSheetDialog"

        @JvmStatic
        fun newInstance(orderDataRecord: OrderRecord3): EventTraderOrderBottomSheetDialog {
            return create(orderDataRecord)
        }

        private fun create(orderDataRecord: OrderRecord3): EventTraderOrderBottomSheetDialog {
            val fragment = EventTraderOrderBottomSheetDialog()
            val args = Bundle()
            // The order id is read as a Number and widened to Long, and a missing total quantity
            // stays null. The order time is parsed and stored as its time value. A time the parser
            // can't read makes the !! throw, so no sheet is built.
            args.putParcelable(
                "impact.unsupported.order.data",
                UnsupportedOrderData.creator.create(
                    (orderDataRecord.getOrderId() as Number).toLong(),
                    orderDataRecord.conidExch(),
                    orderDataRecord.getSecType(),
                    orderDataRecord.getSymbol(),
                    orderDataRecord.getExchange(),
                    orderDataRecord.listingExchange(),
                    orderDataRecord.getExchangeName(),
                    orderDataRecord.account(),
                    orderDataRecord.getCompanyName(),
                    OrderRowHolder.orderTimeParser.parse(orderDataRecord.orderTime())!!.time,
                    orderDataRecord.orderStatus(),
                    orderDataRecord.getTotalQty()?.toString()
                )
            )
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Must use the same key as create, or the !! throws.
     */
    override fun subscriptionData(): UnsupportedOrderData =
        requireArguments().getParcelable("impact.unsupported.order.data")!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val data = subscriptionData()
        // A null title shows as an empty header rather than failing.
        setTitle(data.title().orEmpty())
        setSubtitle(data.subtitle())
        // The contract text comes from the conid and exchange (empty when missing), security type,
        // symbol, first description and title. The two nulls and the false flag are passed exactly
        // as shown.
        setMessage(
            ResourceStrings.getString(
                R.string.IMPACT_FORECAST_TRADER_ORDER_MESSAGE_AB,
                SymbolInfo.buildDisplayText(
                    ConidExchange(data.conidExch().orEmpty()), data.secType(), data.symbol(),
                    data.description1(), null, null, data.title(), false
                ),
                FeaturesHelper.ExchangeNameFormatter.format(false)
            )
        )
    }

    override fun ssoParams(): Map<String, String> {
        val params = HashMap<String, String>()
        // An order id of 42 gives {"order": "42"}. Unlike the contract sheet, no side is sent.
        params["order"] = subscriptionData().orderId().toString()
        return params
    }

    override fun tag(): String {
        return TAG
    }

}
