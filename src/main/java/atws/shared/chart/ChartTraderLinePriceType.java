package atws.shared.chart;

import app.resources2.ResourceStrings;

/**
 * Which price of an order a chart trader line shows and drags: the limit, the stop (or trailing) price, the
 * trigger price, or the price cap.
 */
public enum ChartTraderLinePriceType {
    limit,
    stop,
    trigger,
    priceCap;

    /** The name of the price as the order screens show it (a price cap is the limit of a market order). */
    public String description() {
        switch (this) {
            case stop:
                return ResourceStrings.getString(atws.app.R.string.STOP_PRICE);
            case trigger:
                return ResourceStrings.getString(atws.app.R.string.TRIGGER_PRICE);
            default:
                return ResourceStrings.getString(atws.app.R.string.limit_price);
        }
    }
}
