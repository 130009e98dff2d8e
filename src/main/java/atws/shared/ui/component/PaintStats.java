package atws.shared.ui.component;

import text.PerfTracer;

/**
 * Paint profiling of a table cell; measure and text are its measure and text change timers.
 */
public class PaintStats extends PaintStatsBase {

    public final PerfTracer measure = measureTimer;
    public final PerfTracer text = setTextTimer;

    public PaintStats(int color) {
        super(color);
    }

    /**
     * The stats of a new cell, or null while profiling is off.
     */
    public static PaintStats create(int color) {
        return enabled ? new PaintStats(color) : null;
    }
}
