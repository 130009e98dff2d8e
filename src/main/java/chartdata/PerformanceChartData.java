package chartdata;

import java.util.ArrayList;
import java.util.List;

import performance.PerformancePoint;

/** The points of a profit and loss curve that the performance chart draws, in the order given. */
public class PerformanceChartData {
    private final List<PerformancePoint> m_points;

    public PerformanceChartData(List<PerformancePoint> points) {
        m_points = new ArrayList<>(points);
    }

    public List<PerformancePoint> getPoints() {
        return m_points;
    }
}
