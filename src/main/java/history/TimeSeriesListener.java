package history;

import app.study.SeriesKey;

/**
 * Gets the bars of a chart history request and its failures. The chart screens name the two
 * calls onTimeSeriesDataReceived/fail, the expanded rows onChartData/onChartFailed: each name
 * hands on to the other, so a listener overrides one of each pair.
 */
public interface TimeSeriesListener {

    /** The data of the series, each time it changes. */
    default void onTimeSeriesDataReceived(SeriesKey key, HistoryData data) {
        onChartData(key, data);
    }

    default void onChartData(SeriesKey key, HistoryData data) {
        onTimeSeriesDataReceived(key, data);
    }

    /**
     * The request failed; newBarSize is the key of a bar size the chart may ask instead, or null.
     */
    default void fail(SeriesKey key, SeriesKey newBarSize, String errorText) {
        onChartFailed(key, newBarSize, errorText);
    }

    default void onChartFailed(SeriesKey key, SeriesKey newBarSize, String errorText) {
        fail(key, newBarSize, errorText);
    }
}
