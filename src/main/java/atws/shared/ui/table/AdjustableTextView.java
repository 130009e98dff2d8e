package atws.shared.ui.table;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

/**
 * Single line text view that shrinks its font, down to a minimum size, until the text fits its
 * width, and grows back up to the set size when there is room. The last "pips" characters of a
 * price are drawn small. Shown as is in privacy mode unless a display mode is set.
 */
public class AdjustableTextView extends PrivacyModeTextView implements PipListener {

    /** Smallest font, as a part of the set size, when no minimum is given. */
    private static final float DEFAULT_MIN_RATIO = 0.5f;

    private float m_maxTextSize;
    private float m_minTextSize;
    private int m_pips;
    private CharSequence m_rawText;

    public AdjustableTextView(Context context) {
        super(context);
        init();
    }

    public AdjustableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdjustableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
        m_maxTextSize = getTextSize();
    }

    /**
     * Makes the text view fit its text into its width, starting from the given size (px).
     */
    public static void setAdjustableTextParams(View row, float textSize, TextView textView) {
        if (textView instanceof AdjustableTextView) {
            ((AdjustableTextView) textView).textSize(textSize);
        } else if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * Sets the largest font size in pixels.
     */
    public void textSize(float textSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * The size set from outside is the largest the text may take.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        m_maxTextSize = getTextSize();
    }

    /**
     * Sets the smallest font size in density independent pixels.
     */
    public void minTextSizeDip(float minTextSizeDip) {
        m_minTextSize = minTextSizeDip * BaseUIUtil.getScale();
        requestLayout();
    }

    @Override
    public void pips(int pips) {
        if (m_pips != pips) {
            m_pips = pips;
            if (m_rawText != null) {
                setText(m_rawText);
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        m_rawText = text;
        super.setText(BaseUIUtil.smallSuffix(text, m_pips), type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (mode != MeasureSpec.UNSPECIFIED && m_maxTextSize > 0) {
            int available = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            fitText(available);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Picks the largest size between the minimum and the set size at which the text fits.
     */
    private void fitText(int availableWidth) {
        CharSequence text = getText();
        if (availableWidth <= 0 || text == null || text.length() == 0) {
            return;
        }
        float min = m_minTextSize > 0 ? Math.min(m_minTextSize, m_maxTextSize) : m_maxTextSize * DEFAULT_MIN_RATIO;
        TextPaint paint = new TextPaint(getPaint());
        float size = m_maxTextSize;
        paint.setTextSize(size);
        while (size > min && paint.measureText(text, 0, text.length()) > availableWidth) {
            size = Math.max(min, size - 1);
            paint.setTextSize(size);
        }
        if (size != getTextSize()) {
            getPaint().setTextSize(size);
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
