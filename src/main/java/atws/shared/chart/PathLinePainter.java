/*
 * Base for line painters that build one anti-aliased stroked Path from the points they receive.
 * setBounds clears the path and reloads colour and width from the style, each addPoint extends it,
 * and drawSeries strokes it before the parent draws, so the parent's output lands on top.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.study.ChartContext;
import app.study.ChartSeries;

import chart.BaseBarPainter;
import chart.ChartPaintSettings;

public abstract class PathLinePainter extends BarGraphPainter {
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path linePath = new Path();

    public float lastX;
    public int lastY;

    public boolean firstPoint = true;

    public PathLinePainter(ChartContext context, boolean volumeOn, BaseBarPainter volumeSource) {
        super(context, volumeOn, volumeSource);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void drawSeries(ChartPaintSettings settings, ChartSeries series, boolean shouldClear) {
        if (!linePath.isEmpty()) {
            final Canvas canvas = getCanvas();
            canvas.drawPath(linePath, linePaint);
        }
        super.drawSeries(settings, series, shouldClear);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom, float density) {
        super.setBounds(left, top, right, bottom, density);
        // Without this reset, points from the previous layout would stay in the path and be drawn
        // again.
        linePath.reset();
        firstPoint = true;
        linePaint.setColor(getStyle().getLineColor());
        float lineWidth = getLineWidth();
        linePaint.setStrokeWidth(lineWidth);
    }

    @Override
    public void addPoint(float item, int x, int y) {
        // The first point after setBounds starts a subpath with moveTo and later points join it
        // with lineTo, using item as the x coordinate.
        if (firstPoint) {
            linePath.moveTo(item, y);
            firstPoint = false;
        } else {
            linePath.lineTo(item, y);
        }
        lastX = item;
        lastY = y;
    }
}
