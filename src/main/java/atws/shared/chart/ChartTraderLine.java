package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import app.study.ChartSeries;
import app.study.ValueAxis;
import chart.ChartPaintSettings;
import control.Record;
import control.Side;
import orders.OrderRecord3;
import orders.OrderStatusSubscription;
import text.StringUtils;

/**
 * One horizontal line of the chart trader: an order, an attached order, a price being chosen, the
 * position's average price or an alert. It keeps its price within its bounds, lays itself out at the
 * price's height on the chart, paints its label (and its drag handle and buy/sell buttons where it
 * has them) and answers touches.
 */
public class ChartTraderLine {

    /** The button of a price line that a touch picked. */
    public enum SelectedButton {
        BUY, SELL
    }

    private final ChartTraderLineType m_type;
    private final Long m_orderId;
    private ChartTraderLinePriceType m_linePriceType = ChartTraderLinePriceType.limit;
    private Side m_side = Side.none;
    private double m_price = Double.MAX_VALUE;
    private double m_movePrice = Double.MAX_VALUE;
    private double m_minPrice = -Double.MAX_VALUE;
    private double m_maxPrice = Double.MAX_VALUE;
    private String m_label = "";
    private String m_description = "";
    private int m_color;
    private boolean m_movable = true;
    private boolean m_editable = true;
    private boolean m_dimmed;
    private boolean m_primary;
    private boolean m_guessedPrice;
    private boolean m_focused;
    private boolean m_touched;
    private boolean m_moving;
    private OrderRecord3 m_order;
    private final RectF m_location = new RectF();
    private final RectF m_handle = new RectF();
    private final RectF m_buyButton = new RectF();
    private final RectF m_sellButton = new RectF();
    private float m_touchX = -1;
    private float m_touchY = -1;
    private SelectedButton m_selectedButton;

    public ChartTraderLine(ChartTraderLineType type, Long orderId) {
        m_type = type;
        m_orderId = orderId;
    }

    // ------------------------------------------------------------------ what the line stands for

    public ChartTraderLineType lineType() {
        return m_type;
    }

    public ChartTraderLineType getLineType() {
        return m_type;
    }

    public Long orderId() {
        return m_orderId;
    }

    public ChartTraderLinePriceType linePriceType() {
        return m_linePriceType;
    }

    public ChartTraderLinePriceType getPriceType() {
        return m_linePriceType;
    }

    public void setLinePriceType(ChartTraderLinePriceType linePriceType) {
        m_linePriceType = linePriceType;
    }

    public Side side() {
        return m_side;
    }

    public Side getSide() {
        return m_side;
    }

    public void setSide(Side side) {
        m_side = side == null ? Side.none : side;
    }

    public OrderRecord3 getOrder() {
        return m_order;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String label) {
        m_label = StringUtils.notNull(label);
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = StringUtils.notNull(description);
    }

    public int getColor() {
        return m_color;
    }

    public void setColor(int color) {
        m_color = color;
    }

    // ------------------------------------------------------------------ price

    /** The price the line stands at; Double.MAX_VALUE while it has none. */
    public double price() {
        return m_price;
    }

    public double getPrice() {
        return m_price;
    }

    /** The order's own price (null for a line without an order). */
    public Double getOrderPrice() {
        return m_order != null ? m_order.getLimitPrice() : null;
    }

    /** The price shown while the line is dragged, else its price. */
    public double currentPrice() {
        return m_moving ? m_movePrice : m_price;
    }

    public double getPriceOrChanged() {
        return currentPrice();
    }

    /** Sets the price, kept within the line's bounds. */
    public void setPrice(double price) {
        m_price = Math.max(m_minPrice, Math.min(m_maxPrice, price));
    }

    public void initPrice(Double price, PriceFormatter rule) {
        if (price != null) {
            setPrice(rule != null ? rule.roundPrice(price) : price);
        }
    }

    public void setMinPrice(double minPrice) {
        m_minPrice = minPrice;
    }

    public void setMaxPrice(double maxPrice) {
        m_maxPrice = maxPrice;
    }

    public void setGuessedPrice(boolean guessedPrice) {
        m_guessedPrice = guessedPrice;
    }

    public boolean isGuessPrice() {
        return m_guessedPrice;
    }

    /** Takes the order's price, side and texts; false when the order has no price to show. */
    public boolean updateFromOrder(OrderRecord3 order, PriceFormatter rule, Record record) {
        Double price = order.getLimitPrice();
        if (price == null) {
            return false;
        }
        m_order = order;
        initPrice(price, rule);
        Character side = order.getSide();
        if (side != null) {
            setSide(Side.fromCode(side));
        }
        setLabel(order.getDisplayLabel());
        setDescription(order.getDescription());
        return true;
    }

    /** Takes the price of the order's status; false when the status gives none. */
    public boolean updateFromStatus(OrderStatusSubscription status, PriceFormatter rule) {
        String price = status.getPrice();
        Double value = StringUtils.isNotEmpty(price) && rule != null ? rule.parseRuleValue(price) : null;
        if (value == null) {
            return false;
        }
        initPrice(value, rule);
        Character side = status.side();
        if (side != null) {
            setSide(Side.fromCode(side));
        }
        return true;
    }

    /** An alert "price >= 123.45": the line stands at the compared price (group 1). */
    public void updateFromAlert(Object alert, Matcher matcher) {
        setPrice(Double.parseDouble(matcher.group(1)));
        setLabel(matcher.group(0));
        setDescription(matcher.group(0));
        setMovable(false);
        setEditable(false);
    }

    /** Forgets a drag in progress and the touch state. */
    public void reset() {
        m_moving = false;
        m_touched = false;
        m_focused = false;
        m_selectedButton = null;
    }

    // ------------------------------------------------------------------ state

    public void setMovable(boolean movable) {
        m_movable = movable;
    }

    public boolean isDraggable() {
        return m_movable && !m_dimmed;
    }

    public void setEditable(boolean editable) {
        m_editable = editable;
    }

    /** The line is the one being dragged (it is drawn on top). */
    public boolean isEdited() {
        return m_moving;
    }

    public void setDimmed(boolean dimmed) {
        m_dimmed = dimmed;
    }

    public void setPrimary(boolean primary) {
        m_primary = primary;
    }

    public boolean isFocused() {
        return m_focused;
    }

    public void setFocused(boolean focused) {
        m_focused = focused;
    }

    /** The price of a focused price line is the one chosen. */
    public boolean isPriceSelected() {
        return m_focused;
    }

    public boolean isTouched() {
        return m_touched;
    }

    public void setTouched(boolean touched) {
        m_touched = touched;
    }

    /** Only lines that can be moved or edited answer touches. */
    public boolean isTouchable() {
        return !m_dimmed && (m_movable || m_editable);
    }

    /** A contract price line (no side) offers buy and sell buttons; an editable order line opens its order. */
    public boolean hasActions() {
        return m_type == ChartTraderLineType.price && m_side == Side.none
                || m_editable && (m_type == ChartTraderLineType.order || m_type == ChartTraderLineType.orders_group);
    }

    // ------------------------------------------------------------------ touches

    public void setTouchPoint(float x, float y) {
        m_touchX = x;
        m_touchY = y;
        SelectedButton button = touchedAction();
        if (button != null) {
            m_selectedButton = button;
        }
    }

    public void setTouchPoint(int x, int y) {
        setTouchPoint((float) x, (float) y);
    }

    /** The button under the touch point, null for none. */
    public SelectedButton touchedAction() {
        if (m_type != ChartTraderLineType.price || m_side != Side.none) {
            return null;
        }
        if (m_buyButton.contains(m_touchX, m_touchY)) {
            return SelectedButton.BUY;
        }
        if (m_sellButton.contains(m_touchX, m_touchY)) {
            return SelectedButton.SELL;
        }
        return null;
    }

    public SelectedButton getSelectedButton() {
        return m_selectedButton;
    }

    public RectF getLocation() {
        return m_location;
    }

    public boolean hitTest(float x, float y) {
        return m_location.contains(x, y);
    }

    public boolean hitDragHandle(float x, float y) {
        return isDraggable() && m_handle.contains(x, y);
    }

    /** Drags the line by dy pixels from where the drag started. */
    public void move(float dy, long barWidth, ValueAxis axis, PriceFormatter rule) {
        if (axis == null || barWidth == 0) {
            return;
        }
        float y = axis.valueToPixel(m_price * barWidth) + dy;
        double price = axis.valueAt(y) / (double) barWidth;
        if (rule != null) {
            price = rule.roundPrice(price);
        }
        m_movePrice = Math.max(m_minPrice, Math.min(m_maxPrice, price));
        m_moving = true;
    }

    /** Ends the drag: the line takes the price it was dragged to. */
    public void finishMove(float dy, long barWidth, ValueAxis axis, PriceFormatter rule) {
        move(dy, barWidth, axis, rule);
        m_price = m_movePrice;
        m_moving = false;
    }

    /** Ends the drag: the line stays at the price it had. */
    public void cancelMove(long barWidth, ValueAxis axis, PriceFormatter rule) {
        m_moving = false;
        m_movePrice = m_price;
    }

    // ------------------------------------------------------------------ drawing

    /** Places the line at its price's height across the series. */
    public void layout(ChartPaintSettings settings, ChartSeries series, float textSize, ChartTraderModel model) {
        ValueAxis axis = series.getCursor();
        long barWidth = model.getBarWidth();
        double price = currentPrice();
        if (axis == null || barWidth == 0 || price == Double.MAX_VALUE) {
            m_location.setEmpty();
            return;
        }
        float y = axis.valueToPixel(price * barWidth);
        float half = textSize * 0.8f;
        float left = series.getLeft();
        float right = series.right;
        m_location.set(left, y - half, right, y + half);
        m_handle.set(left, y - half, left + 3 * textSize, y + half);
        if (m_type == ChartTraderLineType.price && m_side == Side.none) {
            float w = 3 * textSize;
            m_sellButton.set(right - 2 * w, y - half, right - w, y + half);
            m_buyButton.set(right - w, y - half, right, y + half);
        } else {
            m_buyButton.setEmpty();
            m_sellButton.setEmpty();
        }
    }

    public void paint(Canvas canvas, Paint textPaint, Paint shadowPaint, Paint glowPaint, ChartPaintSettings settings,
                      ChartSeries series, float textSize, ChartTraderStyle style, ChartTraderModel model) {
        if (m_location.isEmpty()) {
            return;
        }
        int color = m_color != 0 ? m_color : colorFor(style);
        if (m_dimmed) {
            color = Color.argb(0x60, Color.red(color), Color.green(color), Color.blue(color));
        }
        float y = m_location.centerY();
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(color);
        line.setStrokeWidth(m_focused || m_touched ? 3f : 1.5f);
        if (m_focused) {
            canvas.drawRect(m_location, glowPaint);
        }
        canvas.drawLine(m_location.left, y, m_location.right, y, line);

        String text = StringUtils.isNotEmpty(m_label) ? m_label + " " + model.formatPrice(currentPrice()) : model.formatPrice(currentPrice());
        float textWidth = textPaint.measureText(text);
        RectF box = new RectF(m_handle.right, m_location.top, m_handle.right + textWidth + textSize, m_location.bottom);
        canvas.drawRect(box, shadowPaint);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(color);
        canvas.drawRect(box, fill);
        textPaint.setColor(style.getForeground());
        canvas.drawText(text, box.left + textSize / 2, y + textSize / 3, textPaint);

        if (isDraggable()) {
            canvas.drawRect(m_handle, fill);
        }
        if (!m_buyButton.isEmpty()) {
            paintButton(canvas, m_buyButton, style.getBidColor(), "BUY", textPaint, textSize);
            paintButton(canvas, m_sellButton, style.getAskColor(), "SELL", textPaint, textSize);
        }
    }

    private void paintButton(Canvas canvas, RectF rect, int color, String text, Paint textPaint, float textSize) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(color);
        canvas.drawRect(rect, fill);
        canvas.drawText(text, rect.left + textSize / 2, rect.centerY() + textSize / 3, textPaint);
    }

    private int colorFor(ChartTraderStyle style) {
        switch (m_type) {
            case alert:
                return style.getAccent();
            case position:
                return style.getEntryColor();
            case attach_order:
                return style.getExitColor();
            default:
                return m_side == Side.BUY ? style.getBidColor() : m_side == Side.SELL ? style.getAskColor() : style.getOrderColor();
        }
    }

    @Override
    public String toString() {
        return "ChartTraderLine[" + m_type + " id=" + m_orderId + " " + m_linePriceType + " side=" + m_side + " price=" + m_price + "]";
    }

    /** Order lines drawn over each other, shown as one line that lists them. */
    public static class OrderGroupLine extends ChartTraderLine {
        private final List<ChartTraderLine> m_lines;

        public OrderGroupLine(List<ChartTraderLine> lines, long id) {
            super(ChartTraderLineType.orders_group, id);
            m_lines = new ArrayList<>(lines);
            setPrice(lines.get(0).getPriceOrChanged());
            setMovable(false);
            setLabel(lines.size() + " orders");
        }

        public List<ChartTraderLine> getLines() {
            return m_lines;
        }

        /** The group keeps the place its painter gave it. */
        @Override
        public void layout(ChartPaintSettings settings, ChartSeries series, float textSize, ChartTraderModel model) {
        }
    }
}
