/*
 * Turns a chart's study data into painters. Each line of each study gets a StudyLinePainter, with
 * its colour parsed from the line title and its format and width. That painter goes either into
 * lines, drawn over the main chart, or into separateLines, a separate chart led by one
 * SeparatorLinePainter. The constructor also tracks the time span of each group in the min and max
 * fields. create returns null when studies are off in AppConfig. drawAll and hitTestAny work only
 * on the main-chart lines, while resetAll and hasBarType cover both lists.
 */
package atws.shared.chart;

import android.graphics.Canvas;

import app.study.ChartContext;
import app.study.ChartSeries;
import app.study.ChartType;
import app.study.ChoiceOption;
import app.study.ChartData;
import app.study.TimeRange;
import app.study.TimeRangeFactory;

import atws.shared.persistent.AppConfig;

import chart.ChartPaintSettings;

import colors.ColorUtils2;

import history.StudyLineData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StudyLineGroup {
    public final List lines = new ArrayList();
    /**
     * The extremes start reversed so the first real time replaces them; with no lines added, each
     * min stays above its max.
     */
    public long minTime = Long.MAX_VALUE;
    public long maxTime = Long.MIN_VALUE;
    public long minSeparateTime = Long.MAX_VALUE;
    public long maxSeparateTime = Long.MIN_VALUE;
    /**
     * Null until the first separate-chart line with data, so getSeparateLines can return null.
     */
    public List separateLines;

    public StudyLineGroup(ChartData.StudiesData studiesData) {
        int studiesCount = studiesData.getStudyCount();
        for (int i = 0; i < studiesCount; ++i) {
            int studiesLinesCount = studiesData.getLineCount(i);
            String studyName = studiesData.getStudyName(i);
            for (int j = 0; j < studiesLinesCount; ++j) {
                ChartContext series = studiesData.getLineSeries(i, j);
                String title = studiesData.getLineTitle(i, j);
                // Untitled lines take the study name.
                title = title != null ? title : studyName;
                int color = ChartData.StudyLabel.parseColor(title);
                StudyLineData.StudyLineFormat format = studiesData.getLineFormat(i, j);
                if (format == StudyLineData.StudyLineFormat.ZERO_BAR) {
                    // ZERO_BAR lines get alpha 120 of 255, about 47% opacity.
                    color = ColorUtils2.withAlpha(120, color);
                }
                int width = studiesData.getLineColor(i, j);
                StudyLinePainter painter = new StudyLinePainter(series, color, format, width);

                if (studiesData.getLinePlacement(i, j) == StudyLineData.StudyLinePlacement.SEPARATE_CHART) {
                    ChartContext painterSeries = painter.getData();
                    long min = painterSeries.getMinTime();
                    long max = painterSeries.getMaxTime();
                    // A separate-chart line whose series still holds the empty extremes is
                    // dropped; main-chart lines are kept even without data.
                    if (min != Long.MAX_VALUE && max != Long.MIN_VALUE) {
                        // the separate chart starts with a separator painter
                        if (separateLines == null) {
                            separateLines = new ArrayList();
                            // The separator uses the series of the first kept line.
                            separateLines.add(new SeparatorLinePainter(series));
                        }
                        separateLines.add(painter);

                        // The separate span widens only for lines that were kept.
                        minSeparateTime = Math.min(minSeparateTime, min);
                        maxSeparateTime = Math.max(maxSeparateTime, max);
                    }
                } else {
                    lines.add(painter);

                    minTime = Math.min(minTime, series.getMinTime());
                    maxTime = Math.max(maxTime, series.getMaxTime());
                }
            }
        }
    }

    public static StudyLineGroup create(ChartData.StudiesData studiesData) {
        // Callers must handle null, returned when chart studies are turned off.
        return AppConfig.instance.isChartStudies() ? new StudyLineGroup(studiesData) : null;
    }

    public boolean hitTestAny(ChartSeries data, ChartType t, ChoiceOption opt) {
        // Tests only main-chart lines and returns true at the first one the series reports a
        // crossing with.
        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            AreaChartSeries l = (AreaChartSeries) i.next();
            if (data.findCrossingPoint(l, t, opt)) {
                return true;
            }
        }
        return false;
    }

    public void resetAll() {
        // Resets painters in both lists, the separator included.
        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            ((AreaChartSeries) i.next()).reset();
        }
        if (separateLines != null) {
            for (Iterator i = separateLines.iterator(); i.hasNext(); ) {
                ((BarGraphPainter) i.next()).reset();
            }
        }
    }

    public long getMaxSeparateTime() {
        return maxSeparateTime;
    }

    public long getMinSeparateTime() {
        return minSeparateTime;
    }

    public List getSeparateLines() {
        return separateLines;
    }

    public boolean hasBarType() {
        // True when any study painter in either list has a bar-type format; the instanceof check
        // skips the separator.
        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            StudyLinePainter line = (StudyLinePainter) i.next();
            if (line.getFormat().isBarType()) {
                return true;
            }
        }

        if (separateLines != null) {
            for (Iterator i = separateLines.iterator(); i.hasNext(); ) {
                Object obj = i.next();
                if (obj instanceof StudyLinePainter && ((StudyLinePainter) obj).getFormat().isBarType()) {
                    return true;
                }
            }
        }
        return false;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public long getMinTime() {
        return minTime;
    }

    public boolean drawAll(Canvas cnv, float axisWidth, ChartTraderStyle theme, ChartPaintSettings ps, ChartSeries data) {
        // Lines are drawn in list order, and the first one that fails ends the loop with false, so
        // later lines are not drawn.
        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            AreaChartSeries l = (AreaChartSeries) i.next();
            if (!l.draw(cnv, axisWidth, theme, ps, data)) {
                return false;
            }
        }
        return true;
    }

    public List getLines() {
        return lines;
    }

    /**
     * Draws the frame of the separate chart: time axis, price axis and a vertical line on the
     * right edge.
     */
    public static class SeparatorLinePainter extends BarGraphPainter {
        public SeparatorLinePainter(ChartContext series) {
            super(series, false, null);
        }

        @Override
        public boolean drawContent(float axisWidth, ChartPaintSettings vs, ChartSeries data) {
            final int left = data.getLeft();
            final int right = data.getRight();
            final int top = data.getTop();
            final int bottom = data.getBottom();
            setBounds(left, bottom, right, top);
            // Each axis can fail and returns false at once, so the edge line is drawn only after
            // both succeed.
            if (!drawTimeAxis(vs, axisWidth, getData().getDuration(), data)) {
                return false;
            }
            if (!drawPriceAxis(vs, axisWidth, data)) {
                return false;
            }
            drawLine(right, top, right, bottom, false, true);
            return true;
        }

        @Override
        public TimeRange createRange(long start, long end) {
            return TimeRangeFactory.create(start, end, null);
        }
    }
}
