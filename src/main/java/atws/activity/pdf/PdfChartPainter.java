/*
 * Turns probability-lab chart data into bitmaps that the screens then show in an ImageView. Both
 * drawChart overloads check their arrays first and fall back to drawMessage with an empty text
 * when the data cannot make a line. Both scale values through the same Scale, which fits the x and
 * y ranges into the bitmap inside a small margin and flips y so larger values sit higher. The min
 * and max helpers give those ranges.
 */
package atws.activity.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import pdfmodel.PdfChartData;
import pdfmodel.StrategyChart;

/**
 * Draws the probability-lab charts into bitmaps: a strategy's profit and loss over the prices,
 * a distribution's probabilities (the market's, and the user's over it), or a message in place of
 * a chart.
 */
public final class PdfChartPainter {
    private static final int BACKGROUND = Color.WHITE;
    private static final int AXIS = Color.GRAY;
    private static final int PROFIT = Color.rgb(0, 140, 60);
    private static final int LOSS = Color.rgb(200, 30, 30);
    private static final int MARKET = Color.rgb(120, 120, 120);
    private static final int USER = Color.rgb(30, 90, 200);

    private PdfChartPainter() {
    }

    /** The text, centred, on an empty chart. */
    public static Bitmap drawMessage(int width, int height, String message) {
        // Width and height are raised to at least 1 because Bitmap.createBitmap throws on a zero
        // or negative size, which happens when a view is not laid out yet.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size is a tenth of the height but never below 10, so a 300 pixel bitmap gets 30
        // pixel text.
        paint.setTextSize(Math.max(10, height / 10f));
        if (message != null) {
            // The given height is the text's baseline, so the text sits slightly above the exact
            // centre.
            canvas.drawText(message, width / 2f, height / 2f, paint);
        }
        return bitmap;
    }

    /** The strategy's P&L line, green above zero and red below, with the zero line. */
    public static Bitmap drawChart(int width, int height, StrategyChart chart) {
        final double[] x = chart.getPrices();
        final double[] y = chart.getPnl();
        // At least two points are needed for a line segment, and each price needs its own P&L
        // value.
        if (x == null || y == null || x.length < 2 || y.length != x.length) {
            return drawMessage(width, height, "");
        }
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);
        // Both bounds take in zero, so the zero line always falls inside the chart: P&L from 5 to
        // 20 scales from 0 to 20.
        final double minY = Math.min(0, min(y));
        final double maxY = Math.max(0, max(y));
        final Scale scale = new Scale(width, height, min(x), max(x), minY, maxY);
        final Paint axis = new Paint();
        axis.setColor(AXIS);
        canvas.drawLine(0, scale.y(0), width, scale.y(0), axis);
        final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStrokeWidth(2);
        for (int i = 1; i < x.length; i++) {
            // Each segment's colour comes from the mean of its two ends, so a segment from -2 to 4
            // has mean 1 and is drawn as profit.
            line.setColor((y[i - 1] + y[i]) / 2 >= 0 ? PROFIT : LOSS);
            canvas.drawLine(scale.x(x[i - 1]), scale.y(y[i - 1]), scale.x(x[i]), scale.y(y[i]), line);
        }
        return bitmap;
    }

    /** The market's distribution, and the user's one over it when the user changed it. */
    public static Bitmap drawChart(int width, int height, PdfChartData data) {
        final double[] x = data.getPrices();
        final double[] market = data.getMarketProbabilities();
        if (x == null || market == null || x.length < 2 || market.length != x.length) {
            return drawMessage(width, height, "");
        }
        final double[] user = data.getUserProbabilities();
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);
        // The y range starts at 0 and reaches the highest probability of both curves, so the
        // user's curve is never clipped. User data of the wrong length counts as absent, both here
        // and when drawing.
        final double maxY = Math.max(max(market), user != null && user.length == x.length ? max(user) : 0);
        final Scale scale = new Scale(width, height, min(x), max(x), 0, maxY);
        final Paint axis = new Paint();
        axis.setColor(AXIS);
        canvas.drawLine(0, scale.y(0), width, scale.y(0), axis);
        drawCurve(canvas, scale, x, market, MARKET);
        if (user != null && user.length == x.length) {
            drawCurve(canvas, scale, x, user, USER);
        }
        return bitmap;
    }

    private static void drawCurve(Canvas canvas, Scale scale, double[] x, double[] y, int color) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        final Path path = new Path();
        // The whole curve is one path, stroked but not filled.
        path.moveTo(scale.x(x[0]), scale.y(y[0]));
        for (int i = 1; i < x.length; i++) {
            path.lineTo(scale.x(x[i]), scale.y(y[i]));
        }
        canvas.drawPath(path, paint);
    }

    private static double min(double[] values) {
        // Starting at the largest double means any element replaces it; the callers have already
        // checked for at least two values.
        double m = Double.MAX_VALUE;
        for (double v : values) {
            m = Math.min(m, v);
        }
        return m;
    }

    private static double max(double[] values) {
        // The lowest start is -Double.MAX_VALUE, since Double.MIN_VALUE is the smallest positive
        // double and would beat negative values.
        double m = -Double.MAX_VALUE;
        for (double v : values) {
            m = Math.max(m, v);
        }
        return m;
    }

    /** Maps values to pixels, keeping a small margin; an empty range maps to the middle. */
    private static final class Scale {
        private static final float MARGIN = 4;
        private final float m_width;
        private final float m_height;
        private final double m_minX;
        private final double m_rangeX;
        private final double m_minY;
        private final double m_rangeY;

        Scale(int width, int height, double minX, double maxX, double minY, double maxY) {
            // The drawable size leaves MARGIN on each side, so a width of 200 gives 192.
            m_width = width - 2 * MARGIN;
            m_height = height - 2 * MARGIN;
            m_minX = minX;
            m_rangeX = maxX - minX;
            m_minY = minY;
            m_rangeY = maxY - minY;
        }

        float x(double value) {
            // With prices 100 to 200 on a 200 pixel bitmap, 150 maps to 4 + 0.5 × 192 = 100.
            return MARGIN + (m_rangeX == 0 ? m_width / 2 : (float) ((value - m_minX) / m_rangeX * m_width));
        }

        float y(double value) {
            // Pixel y grows downwards, so the value is subtracted: with height 100, minY maps to
            // 96, maxY to 4, and an empty range to 50.
            return MARGIN + m_height - (m_rangeY == 0 ? m_height / 2 : (float) ((value - m_minY) / m_rangeY * m_height));
        }
    }
}
