/*
 * Holds the paint state of one chart: a cached bitmap, a ChartPainter, an error text and visible
 * and loading flags, and passes queries, touches, stop and dispose to the painter. The base class
 * never paints: draw only reports the painter's repaint flag, renderToView and invalidate do
 * nothing, and copyBitmapFrom refuses. FullChartPaintData adds a dirty flag around the cached
 * bitmap. renderToView repaints into a reused or new bitmap only while the flag is set, gives the
 * bitmap to the view and clears the flag. Touches, invalidate, a new plot state, stop and
 * copyBitmapFrom set the flag again.
 */
package atws.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import app.study.ChartType;
import app.study.PlotState;

import chart.ChartPaintSettings;

public class ChartPaintData {

    /**
     * Null for instances built through the String constructors, so hasGraphData, requestLoad,
     * hasSelection, handleTouch and getTouchTooltip, which have no null check, must only be called
     * on instances that have a painter.
     */
    public final ChartPainter graph;
    public final String errorText;

    public boolean visible;
    public boolean loading;

    public Bitmap bitmap;
    public PlotState paintState;

    public ChartPaintData(String errorText) {
        this(errorText, false);
    }

    /**
     * Chains with a null bitmap and null graph, then sets loading from the flag; the one-argument
     * form passes false.
     */
    public ChartPaintData(String errorText, boolean isActiveData) {
        this(null, null, errorText);
        loading = isActiveData;
    }

    public ChartPaintData(Bitmap bitmap, ChartPainter graph, String errorText) {
        this.bitmap = bitmap;
        this.graph = graph;
        this.errorText = errorText;
    }

    /**
     * Passes the current plot state, which stays null until setPaintState is called, to the
     * settings; FullChartPaintData.draw calls this between setMode and setShowMarkers.
     */
    public void applySettings(ChartPaintSettings sets) {
        sets.setPainter(paintState);
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public boolean hasGraphData() {
        return graph.isLoaded();
    }

    public boolean requestLoad(boolean background) {
        return graph.isOverlayVisible(background);
    }

    public String describe() {
        return "ChartPaintData[bitmap=" + bitmap + "; isLoading=" + loading + "; errorText=" + errorText + "]";
    }

    public String getErrorText() {
        return errorText;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void invalidate() {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasSelection() {
        return graph.isPainterReady();
    }

    public boolean handleTouch(MotionEvent event, PointF absoluteTouch) {
        return graph.handleTouch(event, absoluteTouch);
    }

    public String getTouchTooltip(MotionEvent event, PointF absoluteTouch) {
        return graph.getTouchText(event, absoluteTouch);
    }

    /**
     * Ignores the canvas and sizes and only reports whether the painter wants a repaint, false
     * when there is no painter.
     */
    public boolean draw(Canvas c, int width, int height, ChartTraderStyle style, float scaleFactor) {
        return graph != null && graph.needsRepaintFlag();
    }

    /** The graph asks for another pass, so the chart is sized and painted again. */
    public boolean needsRelayout() {
        return graph != null && graph.needsRepaintFlag();
    }

    public ChartPainter getGraph() {
        return graph;
    }

    public void renderToView(ChartView view, int width, int height, ChartTraderStyle style, float scaleFactor) {
    }

    /**
     * The base class cannot take another bitmap, so it always reports false.
     */
    public boolean copyBitmapFrom(ChartPaintData source) {
        return false;
    }

    public void setPaintState(PlotState paintState) {
        this.paintState = paintState;
    }

    /**
     * Clears the painter's loaded state; FullChartPaintData also marks itself dirty so the next
     * render paints again.
     */
    public void stop() {
        if (graph != null)
            graph.clearLoaded();
    }

    public boolean isInteractive() {
        return false;
    }

    public void dispose() {
        if (graph != null)
            graph.refreshAll();
    }

    /**
     * Renders the painter into its own bitmap for a ChartView, and keeps the interactive, labels,
     * volume and mode options fixed for its lifetime.
     */
    public static class FullChartPaintData extends ChartPaintData {
        public final boolean interactive;
        public final boolean showLabels;
        public final boolean showVolume;
        // Set when the bitmap has to be painted again
        public boolean dirty;
        public final ChartView.Mode mode;

        public FullChartPaintData(ChartPainter graph, boolean interactive, boolean showVolume, boolean showLabels, ChartView.Mode mode) {
            super(null, graph, null);
            this.interactive = interactive;
            this.showLabels = showLabels;
            this.showVolume = showVolume;
            // Starts dirty so that the first renderToView paints even though no bitmap exists yet.
            this.dirty = true;
            this.mode = mode;
        }

        @Override
        public boolean hasBitmap() {
            // Reports true even before any bitmap has been created.
            return true;
        }

        @Override
        public String describe() {
            return "ChartPaintData.Full[]";
        }

        @Override
        public Bitmap getBitmap() {
            // While dirty the cached bitmap is out of date, so null is returned until renderToView
            // repaints it.
            return dirty ? null : bitmap;
        }

        @Override
        public void invalidate() {
            super.invalidate();
            dirty = true;
        }

        @Override
        public boolean handleTouch(MotionEvent event, PointF absoluteTouch) {
            // The touch goes to the painter first, and the chart is marked dirty whatever the
            // painter returns.
            boolean res = super.handleTouch(event, absoluteTouch);
            dirty = true;
            return res;
        }

        @Override
        public boolean draw(Canvas c, int width, int height, ChartTraderStyle style, float scaleFactor) {
            // Paints only while dirty. The settings span the whole width and height from the
            // origin, and showVolume is passed to setShowMarkers. After painting it returns the
            // painter's repaint flag; when not dirty it returns false.
            if (dirty) {
                ChartType type = graph.getChartType();
                ChartPaintSettings sets = new ChartPaintSettings(0, 0, width, height, showLabels, type);
                sets.setMode(mode);
                applySettings(sets);
                sets.setShowMarkers(showVolume);
                graph.paintChart(c, sets, scaleFactor, style, interactive);
                return graph.needsRepaintFlag();
            }
            return false;
        }

        @Override
        public void renderToView(ChartView view, int width, int height, ChartTraderStyle style, float scaleFactor) {
            if (dirty) {
                Canvas bitmapCanvas;
                // The old bitmap is reused only if it is not recycled and matches the requested
                // size; otherwise a new one is made at that size.
                if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() == width && bitmap.getHeight() == height) {
                    // Just clean it:
                    Paint pp = new Paint();
                    pp.setColor(style.isTransparent() ? 0 : style.getBackground());
                    pp.setStyle(Paint.Style.FILL);
                    // The CLEAR transfer mode wipes every pixel whatever colour is set on the
                    // paint.
                    pp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    bitmapCanvas = new Canvas(bitmap);
                    bitmapCanvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), pp);
                } else {
                    // A transparent style needs an alpha channel, so ARGB_8888 is used; otherwise
                    // RGB_565, which has none.
                    bitmap = Bitmap.createBitmap(width, height, style.isTransparent()
                            ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    bitmapCanvas = new Canvas(bitmap);
                }
                // dirty is cleared even when draw reports that the painter wants another pass;
                // needsRelayout exposes that flag to callers.
                draw(bitmapCanvas, width, height, style, scaleFactor);
                view.setImageBitmap(bitmap);
                dirty = false;
            }
        }

        @Override
        public boolean copyBitmapFrom(ChartPaintData source) {
            dirty = true; // Either copies successfully or left as is, but also marks as dirty
            if (source.bitmap != null && !source.bitmap.isRecycled()) {
                // Only the reference is taken, so both instances share one Bitmap, and a later
                // renderToView at the same size clears and repaints the shared object.
                bitmap = source.bitmap;
            }
            return true;
        }

        @Override
        public void setPaintState(PlotState paintState) {
            super.setPaintState(paintState);
            // A new plot state changes what draw passes to the painter, so the bitmap must be
            // painted again.
            dirty = true;
        }

        @Override
        public void stop() {
            super.stop();
            dirty = true;
        }

        @Override
        public boolean isInteractive() {
            return interactive;
        }
    }
}
