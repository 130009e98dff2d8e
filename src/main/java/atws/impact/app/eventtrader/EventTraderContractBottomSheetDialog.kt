/*
 * Event-trader sheet for a contract. A Record is copied into a QuotePersistentItem stored in the
 * fragment arguments. On view creation the sheet renders the contract's display text, its security
 * type and a message built from them. The SSO request sends the contract id with a fixed buy side.
 * requiredMktData returns flags holding only MarketDataField.FIELD_565.
 */
package atws.impact.app.eventtrader

import android.os.Bundle
import android.view.View
import app.contract.select.ContractSelectedParcelable
import app.contracts.ConidExchange
import app.contracts.SecType
import app.contracts.SymbolInfo
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import app.resources2.ResourceStrings
import atws.app.R
import contracts.QuotePersistentItem
import control.Record
import utils.FeaturesHelper

class EventTraderContractBottomSheetDialog : EventTraderBottomSheetDialog<ContractSelectedParcelable>() {
    companion object {
        private const val TAG = "EventTraderContractBottomSheetDialog"

        @JvmStatic
        fun newInstance(record: Record): EventTraderContractBottomSheetDialog {
            return create(record)
        }

        @JvmStatic
        fun requiredMktData(): IntFlags {
            return defaultMktDataRequest()
        }

        /**
         * Copies the record's identifiers, descriptions, custom name, extra and flag into a
         * QuotePersistentItem keyed by its conid and exchange. The item goes into the arguments,
         * so it lives as long as the fragment's arguments do.
         */
        private fun create(record: Record): EventTraderContractBottomSheetDialog {
            val fragment = EventTraderContractBottomSheetDialog()
            val args = Bundle()

            val item = QuotePersistentItem.Builder(ConidExchange(record.conidExch()))
                .withUnderlying(record.underlying())
                .withExchange(record.exchange())
                .withSecType(record.secType())
                .withDisplayText(record.details().displayText())
                .withDescriptions(record.description1(), record.description2(), record.description3(), record.description4())
                .withCustomName(record.getCustomName())
                .withExtra(record.extra())
                .withFlagged(record.isFlagged())
                .build()

            // This key must equal the one read in subscriptionData; otherwise the !! there throws.
            args.putParcelable(
                "atws.contractdetails.data",
                ContractSelectedParcelable(item)
            )
            fragment.arguments = args

            return fragment
        }

        private fun defaultMktDataRequest(): IntFlags {
            return IntFlags(MarketDataField.FIELD_565)
        }
    }

    /**
     * Throws if the fragment was built without create, because the arguments or this entry would
     * be missing.
     */
    override fun subscriptionData(): ContractSelectedParcelable =
        requireArguments().getParcelable("atws.contractdetails.data")!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val contractInfo = subscriptionData().contractInfo()
        // The title is the display text without suffix, built from symbol, industry and category
        // fields. The same text is reused inside the message.
        val description = SymbolInfo.buildDisplayTextWithoutSuffix(
                contractInfo.conidEx, contractInfo.secType, contractInfo.symbol(),
                contractInfo.industry, contractInfo.category, contractInfo.subCategory, contractInfo.isEventTrader()
            ).toString()
        val secTypeRaw = SecType.get(contractInfo.secType)
        // BAG contracts get the combo label instead of a security-type name; every other type uses
        // its resolved name.
        val subtitle = if (secTypeRaw != SecType.BAG) secTypeRaw.resolveName() else ResourceStrings.getSimpleString(
            R.string.IMPACT_COMBO_CONTRACT
        )
        setTitle(description)
        // The !! throws if the resolved name or the resource lookup returns null.
        setSubtitle(subtitle!!)
        // If SSO is off, setMessage replaces this text with the not-supported message.
        setMessage(
            ResourceStrings.getString(
                R.string.IMPACT_FORECAST_TRADER_CONTRACT_MESSAGE_AB,
                description,
                FeaturesHelper.ExchangeNameFormatter.format(false)
            )
        )
    }

    override fun ssoParams(): Map<String, String> {
        val params = HashMap<String, String>()
        // A conid of 265598 gives {"conid": "265598", "side": "buy"}, since the side never
        // changes.
        params["conid"] = subscriptionData().contract.conid().toString()
        params["side"] = "buy"
        return params
    }

    override fun tag(): String {
        return TAG
    }

}
