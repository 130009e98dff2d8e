/*
 * Renders one history data set into a bitmap on its own thread and hands the result to a
 * ChartRenderTarget. run reads the target's size and stops if either side is not positive or the
 * target reports the request cancelled. It then chooses a bitmap config from the style's
 * transparency and lets the ChartPaintData draw onto a canvas. Failures go to showError. The
 * fields are nulled when run ends, so cancel does nothing after that.
 */
package atws.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.study.SeriesKey;

import atws.shared.util.BaseUIUtil;

import history.HistoryData;

import app.resources2.ResourceStrings;

import app.contracts.ConidExchange;

import resources.StringIds;

import utils.Logger2;

/**
 * This thread is responsible for rendering passed TimeSeries data as a bitmap.
 * On new bitmap readiness - it will call 'target' to show bitmap.
 */
public class ChartBitmapThread extends Thread {

    public final ConidExchange chartRequest;
    public HistoryData dataSource;
    public ChartPaintData drawer;
    public ChartRenderTarget renderTarget;
    public final float scale;

    public ChartBitmapThread(ChartRenderTarget target, HistoryData data, ConidExchange reqId, ChartPaintData graph2, float scale) {
        renderTarget = target;
        drawer = graph2;
        dataSource = data;
        chartRequest = reqId;
        this.scale = scale;
        setName("ChartBitmapThread " + reqId);
    }

    public ConidExchange getChartRequest() {
        return chartRequest;
    }

    public void cancel() {
        // The drawer is read into a local once, so the null check and dispose use the same object
        // even if run's finally clears the field at the same time.
        ChartPaintData currentDrawer = drawer;
        if (currentDrawer != null) {
            currentDrawer.dispose();
        }
    }

    public void run() {
        // The key is read before the try so the catch blocks and the final log can use it after
        // the fields are cleared.
        SeriesKey key = dataSource.getSeriesKey();
        try {
            int width = renderTarget.getWidth();
            int height = renderTarget.getHeight();
            if (width <= 0 || height <= 0) {
                return;
            } else if (renderTarget.isCancelled(chartRequest)) {
                return;
            }

            ChartTraderStyle lookAndFeel = renderTarget.getLookAndFeel();

            // ARGB_8888 to have fine pixel-by-pixel transparency control.
            Bitmap.Config config = lookAndFeel.isTransparent() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            Bitmap bitmap = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(bitmap);

            // The bitmap is delivered only when draw returns false; on true nothing is sent to the
            // target.
            if (!drawer.draw(canvas, width, height, lookAndFeel, scale)) {
                ChartPainter graph = drawer.getGraph();
                renderTarget.onBitmapReady(key, new ChartPaintData(bitmap, graph, null));
            }
        } catch (Exception e) {
            Logger2.error("Failed to show chart data", e);
            renderTarget.showError(ChartAdapter.PROGRESS_TEXT, key);
        } catch (OutOfMemoryError oom) {
            Logger2.error("Failed to show chart data OutOfMemoryError", oom);
            BaseUIUtil.logHeapSize();
            renderTarget.showError(ResourceStrings.getString(StringIds.chart_out_of_memory), key);
        } finally {
            // cleanup to avoid a big chain of memory leaks
            renderTarget = null;
            dataSource = null;
            drawer = null;
        }

        Logger2.info("ChartBitmapThread finished: " + key.getSource());
    }
}
