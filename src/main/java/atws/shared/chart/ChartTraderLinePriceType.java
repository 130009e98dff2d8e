package atws.shared.chart;

/**
 * Which price of an order a chart trader line shows and drags: the limit, the stop (or trailing) price, the
 * trigger price, or the price cap.
 */
public enum ChartTraderLinePriceType {
    limit,
    stop,
    trigger,
    priceCap
}
