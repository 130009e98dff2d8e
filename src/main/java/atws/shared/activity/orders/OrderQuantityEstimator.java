package atws.shared.activity.orders;

import app.contracts.ContractDetails;

import control.PriceRule;

import orders.OrderRulesResponse;

import utils.NumberUtils;

/**
 * The quantity that an estimated order size comes to as an order can take it: whole steps of the
 * size increment.
 */
public final class OrderQuantityEstimator {

    private OrderQuantityEstimator() {
    }

    /**
     * The estimate rounded down to the size increment of the rules, else to the contract's lot
     * size, else to whole units (to the rules' size decimals where they allow fractions). NaN when
     * there is no estimate or no price to value the order at.
     */
    public static double estimateQuantity(OrderRulesResponse rules, Double price, ContractDetails details, Double estimate) {
        if (estimate == null || estimate.isNaN() || estimate.isInfinite() || PriceRule.isNoValue(price) || !(price > 0)) {
            return Double.NaN;
        }
        double increment = 1;
        Integer sizeIncrement = rules != null ? rules.getSizeIncrement() : null;
        Double lotSize = details != null ? NumberUtils.parseDoubleOrNull(details.getLotSize()) : null;
        if (sizeIncrement != null && sizeIncrement > 0) {
            increment = sizeIncrement;
        } else if (lotSize != null && lotSize > 0) {
            increment = lotSize;
        } else if (rules != null && rules.allowsFractions && rules.getSizeScale() != null) {
            increment = Math.pow(10, -rules.getSizeScale());
        }
        // The small tolerance keeps a value such as 2.9999999 (from 3 steps) at 3 steps.
        return Math.floor(estimate / increment + 1e-9) * increment;
    }
}
