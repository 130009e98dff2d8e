package chart;

import java.util.ArrayList;
import java.util.List;

import performance.PerformancePoint;
import performance.TradeRecord;

/**
 * The performance chart's data made from the trade records of a performance reply, in their order.
 */
public class PerformanceChartData extends chartdata.PerformanceChartData {

    public PerformanceChartData(List<TradeRecord> trades) {
        super(new ArrayList<PerformancePoint>(trades));
    }
}
