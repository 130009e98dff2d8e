package atws.shared.chart;

import app.contracts.SecType;

import control.Record;

/**
 * Helpers of the chart trader.
 */
public class ChartTraderUtils {

    /**
     * The record's security type is one whose orders the chart trader places as price lines:
     * stocks, futures, options, warrants, forex, CFDs, commodities and crypto.
     */
    public static boolean isO3TradableContractType(Record r) {
        SecType secType = SecType.fromCode(r.secType());
        return secType == SecType.STOCK || secType == SecType.FUTURES || secType == SecType.OPTIONS
                || secType == SecType.FUTURES_OPTIONS || secType == SecType.INDIVIDUAL_OPTION
                || secType == SecType.WARRANT || secType == SecType.FOREX || secType == SecType.CFD
                || secType == SecType.COMMODITY || secType == SecType.CRYPTO;
    }
}
