package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import text.PerfTracer;

/**
 * Paint profiling of a view: how long its draws, invalidations, layouts, measures and text changes
 * take, shown over the view when enabled (a developer switch, off by default).
 */
public class PaintStatsBase {

    public static boolean enabled = false;

    public final PerfTracer drawTimer = new PerfTracer();
    public final PerfTracer invalidateTimer = new PerfTracer();
    public final PerfTracer layoutTimer = new PerfTracer();
    public final PerfTracer measureTimer = new PerfTracer();
    public final PerfTracer setTextTimer = new PerfTracer();

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PaintStatsBase(int color) {
        m_paint.setColor(color);
        m_paint.setTextSize(18);
    }

    public String describe() {
        return "d" + drawTimer.report() + " m" + measureTimer.report() + " l" + layoutTimer.report();
    }

    /**
     * Writes the figures over the view; full adds invalidations and text changes.
     */
    public void drawOverlay(Canvas canvas, View view, boolean full) {
        String text = full ? describe() + " i" + invalidateTimer.report() + " t" + setTextTimer.report() : describe();
        canvas.drawText(text, view.getScrollX() + 2, view.getScrollY() + m_paint.getTextSize(), m_paint);
    }
}
