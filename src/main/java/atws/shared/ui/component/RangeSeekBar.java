package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider with two thumbs that select a range (min..max) between the bar's limits, in steps. The
 * thumbs never cross; in right-to-left layouts the limits are mirrored. Subclasses give the type of
 * the values.
 */
public abstract class RangeSeekBar<T extends Number> extends View {

    /** Told each time a thumb moves (while dragging, when asked to) and when it is released. */
    public interface OnRangeSeekBarChangeListener {
        void onValuesChanged(RangeSeekBar rangeSeekBar, Number min, Number max);
    }

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float m_thumbRadius;
    private double m_absoluteMin = 0;
    private double m_absoluteMax = 100;
    private double m_step;
    private double m_selectedMin = 0;
    private double m_selectedMax = 100;
    /** true: the min thumb is held, false: the max thumb, null: none. */
    private Boolean m_selectedThumb;
    private boolean m_notifyWhileDragging;
    private OnRangeSeekBarChangeListener m_listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
        setFocusable(true);
    }

    /** The value type's form of a number of the bar. */
    protected abstract T toValue(double value);

    /** Sets the limits and the step (0 for none); the selection becomes the whole range. */
    public void setRange(double min, double max, double step) {
        m_absoluteMin = min;
        m_absoluteMax = Math.max(min, max);
        m_step = step;
        m_selectedMin = m_absoluteMin;
        m_selectedMax = m_absoluteMax;
        invalidate();
    }

    public void notifyWhileDragging(boolean notify) {
        m_notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        m_listener = listener;
    }

    public T getAbsoluteMinValue() {
        return toValue(m_absoluteMin);
    }

    public T getAbsoluteMaxValue() {
        return toValue(m_absoluteMax);
    }

    public T getSelectedMinValue() {
        return toValue(m_selectedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(m_selectedMax);
    }

    /** Clamped into the limits and to at most the selected max. */
    public void setSelectedMinValue(T value) {
        m_selectedMin = Math.min(clamp(value.doubleValue()), m_selectedMax);
        invalidate();
    }

    /** Clamped into the limits and to at least the selected min. */
    public void setSelectedMaxValue(T value) {
        m_selectedMax = Math.max(clamp(value.doubleValue()), m_selectedMin);
        invalidate();
    }

    /** true while the min thumb is dragged, false for the max thumb, null when no thumb is held. */
    public Boolean getSelectedThumb() {
        return m_selectedThumb;
    }

    /** The value of the thumb being dragged; null when no thumb is held. */
    public T getSelectedThumbValue() {
        return m_selectedThumb == null ? null : m_selectedThumb ? getSelectedMinValue() : getSelectedMaxValue();
    }

    public boolean isInRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** The x of the thumb of the given value (the min limit at the left, or at the right in RTL). */
    public float valueToScreen(double value) {
        float left = getPaddingLeft() + m_thumbRadius;
        float width = getWidth() - getPaddingRight() - m_thumbRadius - left;
        double span = m_absoluteMax - m_absoluteMin;
        float fraction = span <= 0 ? 0 : (float) ((value - m_absoluteMin) / span);
        return left + width * (isInRtl() ? 1 - fraction : fraction);
    }

    public double screenToValue(float x) {
        float left = getPaddingLeft() + m_thumbRadius;
        float width = getWidth() - getPaddingRight() - m_thumbRadius - left;
        double fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - left) / width));
        if (isInRtl()) {
            fraction = 1 - fraction;
        }
        double value = m_absoluteMin + fraction * (m_absoluteMax - m_absoluteMin);
        if (m_step > 0) {
            value = m_absoluteMin + Math.round((value - m_absoluteMin) / m_step) * m_step;
        }
        return clamp(value);
    }

    private double clamp(double value) {
        return Math.max(m_absoluteMin, Math.min(m_absoluteMax, value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * m_thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = valueToScreen(m_selectedMin);
        float maxX = valueToScreen(m_selectedMax);
        m_paint.setStrokeWidth(m_thumbRadius / 3);
        m_paint.setColor(Color.LTGRAY);
        canvas.drawLine(valueToScreen(m_absoluteMin), y, valueToScreen(m_absoluteMax), y, m_paint);
        m_paint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
        canvas.drawLine(minX, y, maxX, y, m_paint);
        drawThumb(canvas, minX, y, Boolean.TRUE.equals(m_selectedThumb));
        drawThumb(canvas, maxX, y, Boolean.FALSE.equals(m_selectedThumb));
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        m_paint.setColor(pressed ? Color.rgb(0x0d, 0x47, 0xa1) : Color.rgb(0x1e, 0x88, 0xe5));
        canvas.drawCircle(x, y, pressed ? m_thumbRadius : m_thumbRadius * 0.8f, m_paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_selectedThumb = thumbAt(event.getX());
                if (m_selectedThumb == null) {
                    return false;
                }
                setPressed(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (m_selectedThumb != null) {
                    moveThumb(event.getX());
                    if (m_notifyWhileDragging) {
                        notifyListener();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (m_selectedThumb != null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        moveThumb(event.getX());
                    }
                    m_selectedThumb = null;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The thumb under x (within its radius twice over), the nearer one when both are. */
    private Boolean thumbAt(float x) {
        float minDist = Math.abs(x - valueToScreen(m_selectedMin));
        float maxDist = Math.abs(x - valueToScreen(m_selectedMax));
        if (Math.min(minDist, maxDist) > 2 * m_thumbRadius) {
            return null;
        }
        // Thumbs on one spot: the one that can still move toward the touch is taken.
        if (minDist == maxDist) {
            return m_selectedMin > m_absoluteMin || screenToValue(x) < m_selectedMin;
        }
        return minDist < maxDist;
    }

    private void moveThumb(float x) {
        double value = screenToValue(x);
        // Thumbs on one spot: the one on the side the drag goes to is taken.
        if (m_selectedMin == m_selectedMax && value != m_selectedMin) {
            m_selectedThumb = value < m_selectedMin;
        }
        if (m_selectedThumb) {
            m_selectedMin = Math.min(value, m_selectedMax);
        } else {
            m_selectedMax = Math.max(value, m_selectedMin);
        }
        invalidate();
    }

    private void notifyListener() {
        if (m_listener != null) {
            m_listener.onValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
