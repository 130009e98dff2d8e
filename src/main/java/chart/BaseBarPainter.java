package chart;

import app.study.ChartContext;

/**
 * The base of the painters that draw a series as bars.
 */
public abstract class BaseBarPainter extends ChartParser {

    /** The fewest pixels a bar is given; more bars than fit are thinned out. */
    public static final int MIN_BAR_PIXELS = 3;

    public BaseBarPainter(ChartContext context) {
        super(context);
    }

    /**
     * Every how many bars one is drawn so that each drawn bar gets at least MIN_BAR_PIXELS of the
     * chart's width (the width less the left offset and the axis): 1 when all fit, when there are
     * no bars, or no prices (a price range of 0 or less) to draw.
     */
    public static int computeBarSpan(int barOffset, int axisWidth, int width, int visibleCount, double priceRange) {
        int available = width - barOffset - axisWidth;
        if (visibleCount <= 0 || priceRange <= 0 || available <= 0) {
            return 1;
        }
        int fitting = Math.max(1, available / MIN_BAR_PIXELS);
        return Math.max(1, (visibleCount + fitting - 1) / fitting);
    }
}
