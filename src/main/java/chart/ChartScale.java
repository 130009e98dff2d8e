package chart;

/**
 * The step between the labelled lines of a chart's value axis.
 */
public final class ChartScale {

    private ChartScale() {
    }

    /**
     * The step between value labels, so that labels textHeight pixels high keep a label's height
     * apart over the height of the axis: a round step (1, 2 or 5 times a power of ten) of at least
     * the range divided by the labels that fit, and a whole multiple of valuePerPixel (the
     * smallest price step, in value units) when that is above 0.
     *
     * @param top    the value at the top pixel
     * @param bottom the value at the bottom pixel
     */
    public static long computeSegment(int height, long top, long bottom, float textHeight, long valuePerPixel) {
        long range = Math.abs(top - bottom);
        long minStep = Math.max(valuePerPixel, 1);
        if (range == 0 || height <= 0) {
            return minStep;
        }
        int labels = Math.max(1, (int) (height / Math.max(1f, 2 * textHeight)));
        long raw = Math.max((range + labels - 1) / labels, 1);
        long power = 1;
        while (power <= raw / 10) {
            power *= 10;
        }
        long step = power;
        if (step < raw) {
            step = 2 * power;
        }
        if (step < raw) {
            step = 5 * power;
        }
        if (step < raw) {
            step = 10 * power;
        }
        if (valuePerPixel > 0 && step % valuePerPixel != 0) {
            step = (step / valuePerPixel + 1) * valuePerPixel;
        }
        return step;
    }
}
