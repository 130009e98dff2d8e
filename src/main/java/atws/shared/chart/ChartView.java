package atws.shared.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.study.ChartType;
import orders.OrderTypeToken;
import text.StringUtils;

/**
 * Shows the chart: the bitmap its paint data renders at the view's size, or the error text while
 * there is none. Taps on the chart's labels (the legend's periods and gear) go to the label listener;
 * other touches go to the paint data (the chart trader's lines, the crosshair).
 */
public class ChartView extends View {

    /** Where a chart is shown, and what it offers there. */
    public enum Mode {
        impactApp, exitStrategy, chartTrader, priceSelect, postTradeExperience, exitStrategyNoParabola, contractDetails,
        contractDetails4, tradingView, readonly, converter;

        /** The layout the chart adapter inflates around the chart. */
        public int getChartLayout() {
            switch (this) {
                case contractDetails:
                case contractDetails4:
                    return atws.app.R.layout.contract_details_4_chart;
                case priceSelect:
                    return atws.app.R.layout.chart_price_select;
                case impactApp:
                    return atws.app.R.layout.contract_details_3_chart;
                default:
                    return atws.app.R.layout.full_screen_chart;
            }
        }

        /** The view of one bar size or period tab of the toolbar. */
        public int getTabViewResId() {
            return atws.app.R.layout.chart_selector_item;
        }

        /** Small charts (read-only rows, the converter, the post-trade screen) have no toolbar. */
        public boolean supportToolbar() {
            return this != readonly && this != converter && this != postTradeExperience;
        }

        public boolean alowChartSettingsWithoutFullscreen() {
            return this == contractDetails4 || this == impactApp;
        }

        /** The chart/chart trader toggle. */
        public boolean showChartModeToggle() {
            return this == chartTrader || this == contractDetails4;
        }

        /** Screens without a header of their own show the symbol in the toolbar. */
        public boolean showToolbarTitle() {
            return this == exitStrategy || this == exitStrategyNoParabola || this == priceSelect;
        }

        /** The exit strategy charts paint their time scale (ExitStrategyPainter). */
        public boolean paintTime() {
            return this == exitStrategy || this == exitStrategyNoParabola;
        }

        public boolean paintPrice() {
            return supportToolbar();
        }

        /** Volume goes under the bars of the full charts; a line chart has none. */
        public boolean wantVolume(ChartType chartType) {
            return wantExtras() && chartType != ChartType.LINE;
        }

        /** Studies and comparisons. */
        public boolean wantExtras() {
            return this == chartTrader || this == contractDetails || this == contractDetails4 || this == impactApp || this == tradingView;
        }

        /** The order types the chart trader draws lines for. */
        public boolean supportOrderType(OrderTypeToken orderType) {
            return this != readonly && ChartTraderModel.hasLinePriceTypes(orderType);
        }

        /** Only orders that can still be cancelled (or just filled, in the exit strategy) get lines. */
        public boolean supportOrderStatus(String status) {
            return paintTime() ? ChartTraderModel.isCancellableOrFilled(status) : ChartTraderModel.isCancellable(status);
        }

        /** Order lines may be dragged only in the chart trader. */
        public boolean isMovableOrderLines() {
            return this == chartTrader;
        }
    }

    /** Hears of the chart's crosshair: its balloon shown or hidden, the data under it, the bar picked. */
    public interface ChartViewListener {
        default void setVisibleState(boolean visible) {
        }

        default void setBalloonVisible(boolean visible) {
            setVisibleState(visible);
        }

        default void setPriceData(BarGraphPainter.CrossHairData price) {
        }

        default void onBarSelected(BarGraphPainter.Bar bar) {
        }
    }

    private static final String STATE_MODE = "atws.chart.view.mode";

    private final boolean m_darkTheme;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PointF m_touch = new PointF();
    private Mode m_mode = Mode.readonly;
    private ChartTraderStyle m_lookAndFeel;
    private ChartPaintData m_paintData;
    private Bitmap m_bitmap;
    private boolean m_recycleBitmap = true;
    private String m_errorMessage;
    private float m_fontSize;
    private long m_scrollStops;
    private ChartToolbarCallbacks m_labelListener;
    private ChartViewListener m_balloonListener;

    public ChartView(Context context, boolean darkTheme) {
        super(context);
        m_darkTheme = darkTheme;
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_darkTheme = false;
    }

    public void mode(Mode mode) {
        m_mode = mode;
        invalidate();
    }

    public void setLookAndFeel(ChartTraderStyle lookAndFeel) {
        m_lookAndFeel = lookAndFeel;
        invalidate();
    }

    public void chartFontSize(float size) {
        m_fontSize = size;
    }

    public void labelListener(ChartToolbarCallbacks listener) {
        m_labelListener = listener;
    }

    public void balloonListener(ChartViewListener listener) {
        m_balloonListener = listener;
    }

    /** Whether a bitmap handed over earlier is recycled when another replaces it. */
    public void recycleBitmap(boolean recycle) {
        m_recycleBitmap = recycle;
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (m_bitmap != null && m_bitmap != bitmap && m_recycleBitmap && !m_bitmap.isRecycled()) {
            m_bitmap.recycle();
        }
        m_bitmap = bitmap;
        invalidate();
    }

    public void setChartPaintData(ChartPaintData paintData) {
        m_paintData = paintData;
        m_errorMessage = null;
        invalidate();
    }

    /** A row chart shows its snapshot at once; the new data replaces the old on the next draw. */
    public void startSnapshotAnimation(ChartPaintData paintData) {
        setChartPaintData(paintData);
    }

    /** Shows the text; true when a chart stays under it (there is one already). */
    public boolean setErrorMessage(String message) {
        m_errorMessage = message;
        invalidate();
        return m_bitmap != null && !m_bitmap.isRecycled();
    }

    /** The chart does not scroll while any owner holds its stop flag (a bit of the mask). */
    public void stopScroll(long flag, boolean stop) {
        m_scrollStops = stop ? m_scrollStops | flag : m_scrollStops & ~flag;
    }

    public void saveState(Bundle outState) {
        outState.putString(STATE_MODE, m_mode.name());
    }

    public void restoreState(Bundle inState) {
        if (inState != null) {
            String mode = inState.getString(STATE_MODE);
            if (mode != null) {
                m_mode = Mode.valueOf(mode);
            }
        }
    }

    public void destroy() {
        if (m_paintData != null) {
            m_paintData.stop();
        }
        m_paintData = null;
        m_labelListener = null;
        m_balloonListener = null;
        setImageBitmap(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        ChartTraderStyle style = m_lookAndFeel;
        if (m_paintData != null && style != null && width > 0 && height > 0) {
            m_paintData.renderToView(this, width, height, style, getResources().getDisplayMetrics().density);
        }
        if (m_bitmap != null && !m_bitmap.isRecycled()) {
            canvas.drawBitmap(m_bitmap, 0, 0, null);
        }
        if (StringUtils.isNotEmpty(m_errorMessage)) {
            m_paint.setColor(style != null ? style.getForeground() : (m_darkTheme ? 0xFFFFFFFF : 0xFF000000));
            m_paint.setTextSize(m_fontSize > 0 ? m_fontSize : 14 * getResources().getDisplayMetrics().scaledDensity);
            m_paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(m_errorMessage, width / 2f, height / 2f, m_paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ChartPaintData data = m_paintData;
        if (data == null || !data.hasGraphData()) {
            return super.onTouchEvent(event);
        }
        m_touch.set(event.getX(), event.getY());
        if (m_scrollStops != 0 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && m_labelListener != null) {
            String label = data.getTouchTooltip(event, m_touch);
            if (label != null) {
                m_labelListener.onToolbarAction(label);
                return true;
            }
        }
        boolean handled = data.handleTouch(event, m_touch);
        if (handled) {
            invalidate();
        }
        if (m_balloonListener != null) {
            m_balloonListener.setBalloonVisible(data.hasSelection());
        }
        return handled || super.onTouchEvent(event);
    }
}
