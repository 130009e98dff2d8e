/*
 * Callbacks through which chart trader code reads current prices, sets line prices, requests
 * snapshots and shows or hides panels.
 */
package atws.shared.chart;

public interface ChartTraderCallback {
    Object getCurrentPrice( final ChartTraderLinePriceType priceType );

    void setPrice( final ChartTraderLinePriceType lineType, final double price );

    void closeRightPanel();

    boolean requestSnapshot();

    void showChartTrader( final boolean enabled );
}
