/*
 * Lets a renderer such as ChartBitmapThread read the drawing size and style, check for
 * cancellation, and deliver bitmaps, errors and trader-line touches; ChartAdapter implements it.
 */
package atws.shared.chart;

import android.view.MotionEvent;

import app.study.SeriesKey;
import app.contracts.ConidExchange;

/**
 * Something with dimensions, where chart could be drawn.
 */
public interface ChartRenderTarget {
    void onBitmapReady(SeriesKey key, ChartPaintData paintData);

    int getHeight();

    int getWidth();

    void showError(String value, SeriesKey chartRequest);

    ChartTraderStyle getLookAndFeel();

    boolean isCancelled(ConidExchange chartRequest);

    void onTraderLineTouch(ChartTraderLine line, MotionEvent event);
}
