/*
 * Holds the editable values of one order condition for the UI and converts them to and from
 * OrderConditionParam. toUiParam splits the stored epoch milliseconds into a date and a time in
 * the contract's time zone, and toOrderConditionParam joins them back into milliseconds. Every
 * other field passes through unchanged in constructor order. copy, equals, hashCode and toString
 * are written out by hand in the style of a data class and cover all sixteen constructor fields.
 */
package atws.activity.orders.orderconditions

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * All fields are vars and hashCode reads every one of them, so an instance changed after being put
 * in a hash set or used as a map key is no longer found there. contractTimeZoneString is the only
 * required field, and ZoneId.of must accept it whenever a time is converted.
 */
class UiOrderConditionParam(
        var conditionCondIdEx: String? = null,
        var valueOp: String? = null,
        var price: Double? = null,
        var triggerMethodId: String? = null,
        var changePercent: Double? = null,
        var volume: Int? = null,
        var shortableShares: Int? = null,
        var feeRatePercent: Double? = null,
        var dailyPnl: Int? = null,
        var marginCushionPercent: Int? = null,
        var date: LocalDate? = null,
        var time: LocalTime? = null,
        var contractTimeZoneString: String,
        var tradeSymbol: String? = null,
        var tradeExchange: String? = null,
        var tradeSecType: String? = null
) {

    companion object {
        fun toUiParam(orderConditionParam: OrderConditionParam, contractTimeZoneString: String): UiOrderConditionParam {
            // A null timeMillis gives a null date and time. Example: 0 in zone UTC gives
            // 1970-01-01 and 00:00; in America/New_York it gives 1969-12-31 and 19:00. ZoneId.of
            // throws for an unknown zone ID.
            val dateTime = orderConditionParam.timeMillis?.let { Instant.ofEpochMilli(it.toLong()).atZone(ZoneId.of(contractTimeZoneString)) }
            return UiOrderConditionParam(
                    orderConditionParam.conditionCondIdEx,
                    orderConditionParam.valueOp,
                    orderConditionParam.price,
                    orderConditionParam.triggerMethodId,
                    orderConditionParam.changePercent,
                    orderConditionParam.volume,
                    orderConditionParam.shortableShares,
                    orderConditionParam.feeRatePercent,
                    orderConditionParam.dailyPnl,
                    orderConditionParam.marginCushionPercent,
                    dateTime?.toLocalDate(),
                    dateTime?.toLocalTime(),
                    contractTimeZoneString,
                    orderConditionParam.tradeSymbol,
                    orderConditionParam.tradeExchange,
                    orderConditionParam.tradeSecType
            )
        }

        /**
         * A time value comes out only when both date and time are set; otherwise that field is
         * null. The epoch second is the same in every zone, so converting to UTC keeps the
         * instant. toEpochSecond drops the fraction of a second: 1970-01-01 00:00:01.500 in UTC
         * becomes 1000, so milliseconds kept by toUiParam are lost on the way back.
         */
        fun toOrderConditionParam(uiOrderConditionParam: UiOrderConditionParam) = OrderConditionParam(
                uiOrderConditionParam.conditionCondIdEx,
                uiOrderConditionParam.valueOp,
                uiOrderConditionParam.price,
                uiOrderConditionParam.triggerMethodId,
                uiOrderConditionParam.changePercent,
                uiOrderConditionParam.volume,
                uiOrderConditionParam.shortableShares,
                uiOrderConditionParam.feeRatePercent,
                uiOrderConditionParam.dailyPnl,
                uiOrderConditionParam.marginCushionPercent,
                uiOrderConditionParam.date?.let { date
                    ->
                    uiOrderConditionParam.time?.let { time
                        ->
                        ZonedDateTime.of(date, time, ZoneId.of(uiOrderConditionParam.contractTimeZoneString))
                                .withZoneSameInstant(ZoneId.of("UTC"))
                                .toEpochSecond().times(1000)
                    }
                },
                uiOrderConditionParam.tradeSymbol,
                uiOrderConditionParam.tradeExchange,
                uiOrderConditionParam.tradeSecType
        )
    }

    /**
     * Each argument defaults to the current value, so callers name only the fields they change;
     * the new instance shares only immutable values, so setting a field on it leaves this one
     * unchanged.
     */
    fun copy(
            conditionCondIdEx: String? = this.conditionCondIdEx,
            valueOp: String? = this.valueOp,
            price: Double? = this.price,
            triggerMethodId: String? = this.triggerMethodId,
            changePercent: Double? = this.changePercent,
            volume: Int? = this.volume,
            shortableShares: Int? = this.shortableShares,
            feeRatePercent: Double? = this.feeRatePercent,
            dailyPnl: Int? = this.dailyPnl,
            marginCushionPercent: Int? = this.marginCushionPercent,
            date: LocalDate? = this.date,
            time: LocalTime? = this.time,
            contractTimeZoneString: String = this.contractTimeZoneString,
            tradeSymbol: String? = this.tradeSymbol,
            tradeExchange: String? = this.tradeExchange,
            tradeSecType: String? = this.tradeSecType) = UiOrderConditionParam(
            conditionCondIdEx,
            valueOp,
            price,
            triggerMethodId,
            changePercent,
            volume,
            shortableShares,
            feeRatePercent,
            dailyPnl,
            marginCushionPercent,
            date,
            time,
            contractTimeZoneString,
            tradeSymbol,
            tradeExchange,
            tradeSecType
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UiOrderConditionParam) return false

        if (conditionCondIdEx != other.conditionCondIdEx) return false
        if (valueOp != other.valueOp) return false
        // Casting to Any? makes the Double fields compare with equals rather than by IEEE rules,
        // so NaN matches NaN and 0.0 differs from -0.0, in line with the Double.hashCode used
        // below.
        if (price as Any? != other.price as Any?) return false
        if (triggerMethodId != other.triggerMethodId) return false
        if (changePercent as Any? != other.changePercent as Any?) return false
        if (volume != other.volume) return false
        if (shortableShares != other.shortableShares) return false
        if (feeRatePercent as Any? != other.feeRatePercent as Any?) return false
        if (dailyPnl != other.dailyPnl) return false
        if (marginCushionPercent != other.marginCushionPercent) return false
        if (date != other.date) return false
        if (time != other.time) return false
        if (contractTimeZoneString != other.contractTimeZoneString) return false
        if (tradeSymbol != other.tradeSymbol) return false
        if (tradeExchange != other.tradeExchange) return false
        if (tradeSecType != other.tradeSecType) return false

        return true
    }

    /**
     * Combines the fields in declaration order with the factor 31, counting null as 0, so
     * instances that are equal under equals get equal hashes.
     */
    override fun hashCode(): Int {
        var result = conditionCondIdEx?.hashCode() ?: 0
        result = 31 * result + (valueOp?.hashCode() ?: 0)
        result = 31 * result + (price?.hashCode() ?: 0)
        result = 31 * result + (triggerMethodId?.hashCode() ?: 0)
        result = 31 * result + (changePercent?.hashCode() ?: 0)
        result = 31 * result + (volume?.hashCode() ?: 0)
        result = 31 * result + (shortableShares?.hashCode() ?: 0)
        result = 31 * result + (feeRatePercent?.hashCode() ?: 0)
        result = 31 * result + (dailyPnl?.hashCode() ?: 0)
        result = 31 * result + (marginCushionPercent?.hashCode() ?: 0)
        result = 31 * result + (date?.hashCode() ?: 0)
        result = 31 * result + (time?.hashCode() ?: 0)
        // No null fallback is needed because this field is non-null.
        result = 31 * result + contractTimeZoneString.hashCode()
        result = 31 * result + (tradeSymbol?.hashCode() ?: 0)
        result = 31 * result + (tradeExchange?.hashCode() ?: 0)
        result = 31 * result + (tradeSecType?.hashCode() ?: 0)
        return result
    }

    // The same values in the call forms the condition rows use.
    val conid: String? get() = conditionCondIdEx
    fun conidExchange(): String? = conditionCondIdEx
    fun exchange(): String? = tradeExchange
    fun secType(): String? = tradeSecType
    fun tradingClass(): String? = tradeSymbol
    fun triggerMethod(): String? = triggerMethodId
    fun operator(): String? = valueOp
    /**
     * These give the local parts in the contract zone; toOrderConditionParam turns them into a
     * time only when both are set.
     */
    fun date(): LocalDate? = date
    fun time(): LocalTime? = time
    fun timeZone(): String = contractTimeZoneString

    /**
     * Prints all sixteen fields in constructor order, with null fields shown as null.
     */
    override fun toString(): String {
        return "UIOrderConditionParam(conditionCondIdEx=$conditionCondIdEx, " +
                "valueOp=$valueOp, " +
                "price=$price, " +
                "triggerMethodId=$triggerMethodId, " +
                "changePercent=$changePercent, " +
                "volume=$volume, " +
                "shortableShares=$shortableShares, " +
                "feeRatePercent=$feeRatePercent, " +
                "dailyPnl=$dailyPnl, " +
                "marginCushionPercent=$marginCushionPercent, " +
                "date=$date, " +
                "time=$time, " +
                "contractTimeZoneString=" + contractTimeZoneString + ", " +
                "tradeSymbol=$tradeSymbol, tradeExchange=$tradeExchange, tradeSecType=$tradeSecType)"
    }
}
