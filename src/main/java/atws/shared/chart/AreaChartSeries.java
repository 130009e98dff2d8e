/*
 * Draws a chart series as a filled area under a line. addPoint extends a path that starts on the
 * baseline and runs through each point. draw drops the path back to the baseline and fills it with
 * a plain or gradient paint, then hands off to the superclass to draw the line. setBounds stores
 * the baseline and resets the path, so it has to run before the points of each frame are added.
 */
package atws.shared.chart;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import chart.ChartGradients;
import chart.ChartPaintSettings;

import app.resources2.ResourceStrings;

import resources.DimenRes;

import app.study.ChartContext;
import app.study.ChartSeries;

public abstract class AreaChartSeries extends PathLinePainter {
    public AreaChartSeries(ChartContext ctx, boolean volume) {
        this(ctx, volume, false);
    }

    public AreaChartSeries(ChartContext ctx, boolean volume, boolean gradient) {
        super(ctx, volume, null);
        // Kept in fill, which getLineWidth checks to choose between the superclass width and the
        // fixed minWidth.
        fill = gradient;
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void addPoint(float centerX, int closeY, int openY) {
        // The first point opens the path on the baseline. firstX keeps that x so draw can close
        // the area back to it.
        if (firstPoint) {
            firstX = centerX;
            path.moveTo(centerX, baseY);
        }
        super.addPoint(centerX, closeY, openY);
        // The vertex uses openY, so the top edge of the filled shape follows the openY values
        // passed in.
        path.lineTo(centerX, openY);
    }

    @Override
    public float getLineWidth() {
        if (fill) {
            return super.getLineWidth();
        }
        // The int cast truncates, so a minWidth of 2.75 sets a minimum of 2 while 2.75 is still
        // returned.
        setMinLineWidth((int) minWidth);
        return minWidth;
    }

    public void redrawWithoutSettings() {
        // Calls the superclass draw directly, so this class's area fill is skipped and the null
        // settings never reach the settings lookups below.
        super.draw(null, null, false);
    }

    @Override
    public void draw(ChartPaintSettings settings, ChartSeries currentSeries, boolean visible) {
        // An empty path means no points since the last setBounds, so no area is filled.
        if (!path.isEmpty()) {
            // Drops from lastX to the baseline and runs back to firstX; filling then closes the
            // open contour back to the start on the baseline.
            path.lineTo(lastX, baseY);
            path.lineTo(firstX, baseY);
            // Settings are read here whenever the path has points, so this override needs non-null
            // settings.
            boolean gradient = settings.getGradientFillType() == ChartPaintSettings.GradientFillType.CHART_AREA;
            if (gradient) {
                LinearGradient chartGradient = ChartGradients.createGradient(settings, currentSeries, Shader.TileMode.REPEAT);
                fillPaint.setShader(chartGradient);
            }
            if (settings.isFilled() || gradient)
                canvas().drawPath(path, fillPaint);
            // The shader is cleared so later fills made with this shared paint use its plain
            // colour again.
            if (gradient)
                fillPaint.setShader(null);
        }
        super.draw(settings, currentSeries, visible);
    }

    @Override
    public void setBounds(int x, int y, int lastX, int baseY, float width) {
        this.baseY = baseY;
        super.setBounds(x, y, lastX, baseY, width);
        float lineWidth = getLineWidth();
        // The line width is used only when the available width is wider. For example, width 10
        // with a line width of 3 strokes at 3, while width 2 falls back to the thin strokeWidth.
        linePaint.setStrokeWidth(width > lineWidth ? lineWidth : strokeWidth);
        // Resetting here means each new bounds starts a fresh area and firstPoint handling
        // rebuilds it from the baseline.
        path.reset();
    }

    public Path path = new Path();
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int baseY;
    public float firstX;
    public boolean fill;
    /**
     * Both widths are static, so they are read from resources once, when the class loads.
     */
    public static float minWidth = ResourceStrings.getDimension(DimenRes.area_chart_line_width);
    public static float strokeWidth = ResourceStrings.getDimension(DimenRes.area_chart_thin_line_width);
}
