package app.study;

import java.util.List;

import control.PriceRule;

/**
 * A series of chart bars (price, volume or a study line) that painters and labels read: its
 * bars by index, their close values, times and bounds, and the settings of the series. The
 * series of ChartData implement it under the name ClientHandler.
 */
public interface ChartContext {

    int size();

    Tick2 getTick(int index);

    long getTickTime(int index);

    long getCloseAt(int index);

    long getUpperBound();

    long getLowerBound();

    PriceRule getPriceRuleSeries();

    AbstractStorage getStartTimeSeries();

    /** The duration of one bar, in milliseconds. */
    long getPeriodSeries();

    ChartType getSeriesType();

    ChoiceOption getChartLabelSeries();

    /** What the series' prices are scaled by (a price is a value divided by it); 1: unscaled. */
    default long scale() {
        return 1L;
    }

    /** What the series' volumes are multiplied by to give the traded amount (a lot size); 1: unscaled. */
    default long getVolumeFactor() {
        return 1L;
    }

    // ---------- the same values under the names that the painters use

    /** The price scale (scale()): a price is a value divided by it. */
    default long getFactor() {
        return scale();
    }

    default long getValue(int index) {
        return getCloseAt(index);
    }

    default long getTime(int index) {
        return getTickTime(index);
    }

    default Tick2 getFirst() {
        return size() > 0 ? getTick(0) : null;
    }

    default Tick2 getLast() {
        return size() > 0 ? getTick(size() - 1) : null;
    }

    default long getMinTime() {
        return size() > 0 ? getTickTime(0) : 0L;
    }

    default long getMaxTime() {
        return size() > 0 ? getTickTime(size() - 1) : 0L;
    }

    default long getEndTime() {
        return getMaxTime();
    }

    /** The time from the first bar to the end of the last one. */
    default long getTimeSpan() {
        return size() > 0 ? getMaxTime() - getMinTime() + getPeriodSeries() : 0L;
    }

    default long getVisibleSpan() {
        return getTimeSpan();
    }

    default long getDuration() {
        return getPeriodSeries();
    }

    default long getBarDuration() {
        return getPeriodSeries();
    }

    default long getIntervalSeconds() {
        return getPeriodSeries() / 1000L;
    }

    default long getPriceRange() {
        return getUpperBound() - getLowerBound();
    }

    default PriceRule getPriceRule() {
        return getPriceRuleSeries();
    }

    default AbstractStorage getStartTime() {
        return getStartTimeSeries();
    }

    default ChartType getType() {
        return getSeriesType();
    }

    default ChoiceOption getOption() {
        return getChartLabelSeries();
    }

    /** The low edges of the series' price increment ranges, as text; null when the series has none. */
    default List getLowEdges() {
        return null;
    }

    /** The price increment of each range of getLowEdges, as text; null when the series has none. */
    default List getIncrementValues() {
        return null;
    }
}
