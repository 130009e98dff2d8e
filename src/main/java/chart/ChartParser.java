package chart;

import app.study.ChartContext;

/**
 * A painter whose bar layout another painter of the same chart follows (the volume or time pane
 * under the prices lays its bars out like the price painter).
 */
public abstract class ChartParser extends ChartView {

    public ChartParser(ChartContext context) {
        super(context);
    }
}
