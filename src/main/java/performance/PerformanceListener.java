package performance;

import java.util.ArrayList;
import java.util.List;

/**
 * Hears the reply to a performance request (PerformanceRequest.create): its points as
 * TradeRecords, with the note that tells why there are none, or the error.
 */
public abstract class PerformanceListener extends ChartDataCallback {

    public abstract void onTrades(List trades, String tradesNotAvailableReason);

    @Override
    public void onData(List points, String note) {
        List<TradeRecord> trades = new ArrayList<>();
        for (Object o : points) {
            PerformancePoint point = (PerformancePoint) o;
            trades.add(new TradeRecord(point.getPrice(), point.getProfit()));
        }
        onTrades(trades, note);
    }
}
