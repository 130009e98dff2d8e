/*
 * Paints one study line over an existing chart, as dots, a connected path or zero bars depending
 * on its format. It turns the base class's axes, background and bounds changes into no-ops, so
 * only the line itself is drawn. prepare sets the paint colour and style, render fixes the dot
 * radius and chart type, and the base class feeds points to addPoint. completeDrawing strokes the
 * accumulated path. A point with y of Integer.MAX_VALUE breaks the path into separate segments.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.study.ChartContext;
import app.study.ChartSeries;
import app.study.ChartType;
import app.study.Tick2;
import app.study.TimeRange;
import app.study.TimeRangeFactory;

import chart.ChartPaintSettings;

import history.StudyLineData;

import app.resources2.ResourceStrings;

import resources.DimenRes;

public class StudyLinePainter extends AreaChartSeries {

    /**
     * Bounds for the dot radius, read once from resources when the class loads.
     */
    public static final int MIN_WIDTH = ResourceStrings.getDimensionPixelSize(DimenRes.studyDotMinRadius);
    public static final int MAX_WIDTH = ResourceStrings.getDimensionPixelSize(DimenRes.studyDotMaxRadius);

    public final StudyLineData.StudyLineFormat format;
    public float dotRadius;
    public final int lineStrokeWidth;
    public int color;
    /**
     * True while points are being joined; a gap clears it so the next point starts a new subpath.
     */
    public boolean pathStarted;

    public StudyLinePainter(ChartContext data, int color, StudyLineData.StudyLineFormat format, int width) {
        super(data, true);
        this.color = color;
        this.format = format;
        // The width is a multiple of the resource line width: 2 with a 3px unit gives 6px.
        lineStrokeWidth = width * ResourceStrings.getDimensionPixelSize(DimenRes.studyLineWidth);
    }

    @Override
    public boolean drawTimeAxis(ChartPaintSettings vs, float axisWidth, long duration, ChartSeries data) {
        return true;
    }

    @Override
    public boolean drawPriceAxis(ChartPaintSettings vs, float axisWidth, ChartSeries data) {
        return true;
    }

    @Override
    public boolean render(ChartPaintSettings vs, ChartType type, ChartSeries data) {
        // Half the style value, clamped to the bounds; a style of 10 gives 5 when that lies
        // between them.
        dotRadius = (float) Math.min(Math.max(data.getStyle() / 2.0, MIN_WIDTH), MAX_WIDTH);
        // The passed type is ignored: ZERO_BAR draws as ZBAR, and every other format, DOT
        // included, goes through LINE.
        type = format == StudyLineData.StudyLineFormat.ZERO_BAR ? ChartType.ZBAR : ChartType.LINE;
        return super.render(vs, type, data);
    }

    @Override
    public TimeRange createRange(long min, long max) {
        return TimeRangeFactory.create(min, max, null);
    }

    @Override
    public int getBarColor(Tick2 tick, boolean selected) {
        return color;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
    }

    @Override
    public void drawBackground(ChartPaintSettings vs, int color, ChartSeries data) {
    }

    @Override
    public void addPoint(float x, int dataIdx, int y) {
        // Integer.MAX_VALUE marks a gap in the line
        if (y == Integer.MAX_VALUE) {
            pathStarted = false;
        } else {
            Canvas cnv = getCanvas();
            if (format == StudyLineData.StudyLineFormat.DOT) {
                // Dots go straight to the canvas and never enter the path.
                cnv.drawCircle(x, y, dotRadius, linePaint);
            } else {
                // The first point of the whole line also records firstX.
                if (firstPoint) {
                    firstX = x;
                    linePath.moveTo(x, y);
                    firstPoint = false;
                } else if (pathStarted) {
                    linePath.lineTo(x, y);
                } else {
                    // After a gap the path jumps to this point instead of joining it.
                    linePath.moveTo(x, y);
                }
            }
            pathStarted = true;
        }
        // lastX follows every point, gaps included.
        lastX = x;
    }

    @Override
    public void completeDrawing(ChartPaintSettings vs, ChartSeries data, boolean isBarSeries) {
        if (format != StudyLineData.StudyLineFormat.DOT) {
            // The path built by addPoint is stroked once here; dots were drawn as they came.
            getCanvas().drawPath(linePath, linePaint);
        }
        redrawWithoutSettings();
    }

    @Override
    public void prepare(int left, int top, int right, int bottom, float axisWidth) {
        super.prepare(left, top, right, bottom, axisWidth);
        // -1 means the line has no colour of its own, so the theme's line colour is taken and kept
        // in color.
        if (color == -1) {
            color = getTheme().getLineColor();
        }
        linePaint.setColor(color);
        if (format == StudyLineData.StudyLineFormat.DOT) {
            linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(lineStrokeWidth);
        }
    }

    public StudyLineData.StudyLineFormat getFormat() {
        return format;
    }
}
