/*
 * Turns an argument bundle into a contract id, exchange and optional symbol. A missing or empty
 * contract key gives an empty conid, and an empty exchange list gives an empty exchange.
 */
package atws.activity.caltelor

import android.os.Bundle
import caltelor.CalteLorUtils
import app.contracts.ConidExchange
import text.StringUtils

class CalteLorArgs(
    val conid: String,
    val exchange: String,
    val symbol: String?
) {
    companion object {
        fun parse(arguments: Bundle) = CalteLorArgs(
            conid = arguments.readConid(),
            exchange = arguments.readExchange(),
            symbol = arguments.getString("atws.activity.symbol")
        )

        private fun Bundle.readConid() =
            this.getString("atws.activity.conidExchange").let { raw ->
                if (StringUtils.isNotEmpty(raw)) ConidExchange(raw!!).conid.toString() else ""
            }

        /**
         * Only the first entry of the exchange list is used, cast to String.
         */
        private fun Bundle.readExchange() =
            CalteLorUtils.getExchangeList(this).let { if (it.isNotEmpty()) it[0] as String else "" }
    }
}
