package chart;

import android.graphics.LinearGradient;
import android.graphics.Shader;

import app.study.ChartSeries;

/**
 * The gradients that fill the area under a chart line.
 */
public final class ChartGradients {

    /** The fill at the top of the chart area: half-transparent blue, fading out to the bottom. */
    public static final int TOP_COLOR = 0x802962FF;
    public static final int BOTTOM_COLOR = 0x002962FF;

    private ChartGradients() {
    }

    /** A vertical gradient over the series' area (from its top to its bottom, within the settings' area). */
    public static LinearGradient createGradient(ChartPaintSettings settings, ChartSeries series, Shader.TileMode mode) {
        int top = series != null ? series.top : settings.top;
        int bottom = series != null ? series.bottom : settings.top + settings.height;
        return new LinearGradient(0, top, 0, bottom, TOP_COLOR, BOTTOM_COLOR, mode);
    }
}
