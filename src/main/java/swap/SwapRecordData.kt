/*
 * Caches identity, exchange, position and price fields copied from a Record and exposes them
 * through the ContactUsService and DataProvider accessors. updateFromRecord copies descriptive and
 * position data, and updatePrices copies the four prices. Most fields are replaced only by a
 * non-null value, or a non-empty one for the two exchange strings, so partial records build on
 * earlier data instead of clearing it. The three contract-id fields and halted are overwritten on
 * every updateFromRecord call.
 */
package swap

import atws.shared.util.BaseUIUtil
import control.ContactUsService
import control.DataProvider
import control.Record
import app.contracts.ConidExchange
import app.contracts.SecType
import text.StringUtils

class SwapRecordData : ContactUsService, DataProvider {
    /**
     * Every setter is private, so only the two update methods change this state.
     */
    var conid: Int? = null
        private set
    var conidExch: String? = null
        private set
    var conidExchObj: ConidExchange? = null
        private set
    /**
     * Starts as an empty string, not null, and is replaced only by a non-empty value.
     */
    var exchangeOrListingExchange: String = ""
        private set
    var exchangeDisplayName: String = ""
        private set
    var underlying: String? = null
        private set
    var companyName: String? = null
        private set
    var shortSymbol: String? = null
        private set
    var secType: SecType? = null
        private set
    var exchangeName: String? = null
        private set
    var bboExchangeKeys: String? = null
        private set
    var mktDataAvailability: String? = null
        private set
    var halted = false
        private set
    var lastPrice: String? = null
        private set
    var close: String? = null
        private set
    var markPrice: String? = null
        private set
    var midPrice: String? = null
        private set
    var position: String? = null
        private set
    var formattedPosition: String? = null
        private set
    var independentPosition: String? = null
        private set
    var independentPositionValue: Double? = null
        private set
    var formattedIndependentPosition: String? = null
        private set
    var exchangeLabel: String? = null
        private set

    fun updateFromRecord(record: Record) {
        // The contract id fields are set unconditionally, unlike the guarded fields below.
        conid = record.conidExchange().conid()
        conidExch = record.conidEx()
        conidExchObj = record.conidExchange()

        val exchangeOrListingExchange = record.exchangeOrListingExchange()
        // An empty value keeps whatever exchange was stored before.
        if (StringUtils.isNotEmpty(exchangeOrListingExchange)) {
            this.exchangeOrListingExchange = exchangeOrListingExchange
        }

        val exchangeDisplayName = record.exchangeDisplayName()
        if (StringUtils.isNotEmpty(exchangeDisplayName)) {
            this.exchangeDisplayName = exchangeDisplayName
        }

        if (record.underlying() != null) {
            underlying = record.underlying()
        }
        if (record.companyName() != null) {
            companyName = record.companyName()
        }
        if (record.symbol() != null) {
            shortSymbol = record.symbol()
        }
        if (record.secType() != null) {
            // Stored as a SecType parsed from the record's code; getContext returns it.
            secType = SecType.fromCode(record.secType())
        }
        if (record.exchangeName() != null) {
            exchangeName = record.exchangeName()
        }
        if (record.bboExchanges() != null) {
            bboExchangeKeys = record.bboExchanges()
        }
        if (record.mktDataAvailability() != null) {
            mktDataAvailability = record.mktDataAvailability()
        }
        // Copied on every call, so a later record can clear the halted flag.
        halted = record.isHalted()
        if (record.position() != null) {
            position = record.position()
        }
        if (record.formattedPosition() != null) {
            formattedPosition = record.formattedPosition()
        }
        val independentPosition = record.independentPosition()
        if (independentPosition != null) {
            this.independentPosition = independentPosition
            // The numeric copy is refreshed together with the string, so the two always come from
            // the same record value.
            independentPositionValue = BaseUIUtil.parseDoubleSafe(independentPosition)
        }
        val formattedIndependentPosition = record.formattedIndependentPosition()
        if (formattedIndependentPosition != null) {
            this.formattedIndependentPosition = formattedIndependentPosition
        }
        val exchangeLabel = record.exchangeLabel()
        if (exchangeLabel != null) {
            this.exchangeLabel = exchangeLabel
        }
    }

    /**
     * Touches only the four price fields; a null price keeps the last value seen.
     */
    fun updatePrices(record: Record) {
        if (record.lastPrice() != null) {
            lastPrice = record.lastPrice()
        }
        if (record.close() != null) {
            close = record.close()
        }
        if (record.getMidPrice() != null) {
            midPrice = record.getMidPrice()
        }
        if (record.markPrice() != null) {
            markPrice = record.markPrice()
        }
    }

    /**
     * Returns the ConidExchange copied by the last updateFromRecord, or null before the first
     * call.
     */
    override fun getDescriptor(): ConidExchange? = conidExchObj

    override fun lastPrice(): String? {
        return lastPrice
    }

    override fun close(): String? {
        return close
    }

    override fun markPrice(): String? {
        return markPrice
    }

    override fun midPrice(): String? {
        return midPrice
    }

    /**
     * The context is the security type parsed in updateFromRecord.
     */
    override fun getContext(): SecType? {
        return secType
    }

    override fun toString(): String {
        return "SwapRecordData(conid=$conid, conidExch=$conidExch, conidExchObj=$conidExchObj," +
                " exchangeOrListingExchange=$exchangeOrListingExchange," +
                " underlying=$underlying, companyName=$companyName, shortSymbol=$shortSymbol," +
                " secType=$secType, bboExchangeKeys=$bboExchangeKeys," +
                " mktDataAvailability=$mktDataAvailability, halted=$halted," +
                " lastPrice=$lastPrice, close=$close, markPrice=$markPrice," +
                " midPrice=$midPrice, position=$position," +
                " formattedPosition=$formattedPosition, independentPosition=$independentPosition," +
                " formattedIndependentPosition=$formattedIndependentPosition)"
    }
}
