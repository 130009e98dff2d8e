package atws.shared.util

import java.util.Date
import java.util.Locale
import utils.DateUtils2
import utils.NumberUtils

abstract class RefIdGenerator {

    companion object {
        /**
         * The counter is shared by all accounts and starts again at zero in each process. It is
         * incremented before use, so the first id ends in "-1".
         */
        private var counter = 0

        fun generate(account: String): String {
            val timestamp = DateUtils2.formatTimestamp(Date())
            val loggedInId = account.lowercase(Locale.ENGLISH)
            counter++
            return "$timestamp-$loggedInId-$counter"
        }

        /**
         * Use with care! Use this function ONLY if you are abosulutely sure, that `currency` contains ONLY uppercase letter.
         **/
        fun formatAmount(amount: Double?, currency: String?): String {
            @Suppress("UselessCallOnNotNull")
            val isUsdCurrency = "USD".equals(currency)
            val formattedAmount = NumberUtils.format(amount)
            return if (isUsdCurrency) "\$$formattedAmount" else "$formattedAmount $currency"
        }
    }
}
