package chart;

import app.study.ChartContext;

/**
 * The painter of one series of a chart (its bars, line or area), as the series' hit tests see it:
 * the series it paints, the width of one bar in pixels, and whether it still paints (a painter
 * that was stopped ends the scans that run over it).
 */
public abstract class ChartView {

    public final ChartContext context;
    public volatile boolean active = true;

    public ChartView(ChartContext context) {
        this.context = context;
    }

    public boolean isActive() {
        return active;
    }

    /** The width of one bar, in pixels. */
    public abstract float getBarWidth();
}
