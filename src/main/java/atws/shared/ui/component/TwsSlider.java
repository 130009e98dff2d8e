package atws.shared.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

/**
 * "Slide to submit" control: the thumb has to be dragged to the end of the track to submit, so an
 * order is not sent by a stray tap. A tap on the control is the alternative gesture. In simple mode
 * the control is a plain button: a tap submits. After a submit the thumb stays at the end and the
 * progress (or done) text shows until reset.
 */
public class TwsSlider extends FrameLayout {

    /** Told of a full slide (onSubmit) and of a tap (onSubmitAlternative). */
    public interface OnSubmitListener {
        void onSubmit(View slider);

        void onSubmitAlternative(View slider);
    }

    /** Told of a full slide (onSubmit) and of a tap (onCancel). */
    public interface SubmitListener {
        void onSubmit(View slider);

        void onCancel(View slider);
    }

    /** Part of the track the thumb has to pass for a submit. */
    static final float SUBMIT_FRACTION = 0.85f;

    private final ImageView m_thumb;
    private final TextView m_title;
    private OnSubmitListener m_onSubmitListener;
    private SubmitListener m_submitListener;
    private boolean m_simpleMode;
    private boolean m_submitted;
    private float m_downX;
    private float m_thumbStart;
    private boolean m_dragging;
    private CharSequence m_titleText = "";
    private CharSequence m_progressText = "";
    private CharSequence m_doneText = "";

    public TwsSlider(Context context) {
        this(context, null);
    }

    public TwsSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        m_title = new TextView(context);
        m_title.setGravity(Gravity.CENTER);
        addView(m_title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        m_thumb = new ImageView(context);
        m_thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(m_thumb, new LayoutParams(size, LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
        setMinimumHeight(size);
        setClickable(true);
    }

    public void setOnSubmitListener(OnSubmitListener listener) {
        m_onSubmitListener = listener;
    }

    public void setOnSubmitListener(SubmitListener listener) {
        m_submitListener = listener;
    }

    /**
     * In simple mode the control works as a button.
     */
    public void simpleMode(boolean simpleMode) {
        m_simpleMode = simpleMode;
        m_thumb.setVisibility(simpleMode ? GONE : VISIBLE);
    }

    public void setTitle(CharSequence title) {
        m_titleText = title;
        if (!m_submitted) {
            m_title.setText(title);
        }
    }

    public void setProgressText(CharSequence text) {
        m_progressText = text;
    }

    public void setDoneText(CharSequence text) {
        m_doneText = text;
    }

    public void setThumb(Drawable thumb) {
        m_thumb.setImageDrawable(thumb);
    }

    public void setTrackBackground(Drawable background) {
        setBackground(background);
    }

    public void setTintColor(int color) {
        ImageViewCompat.setImageTintList(m_thumb, ColorStateList.valueOf(color));
        m_title.setTextColor(color);
    }

    /**
     * Shows that the submit is being processed.
     */
    public void showProgress() {
        m_submitted = true;
        moveThumbToEnd();
        m_title.setText(m_progressText);
    }

    /**
     * Shows that the submit went through.
     */
    public void submitted() {
        m_submitted = true;
        moveThumbToEnd();
        m_title.setText(m_doneText);
    }

    /**
     * Back to the start: ready to be slid again.
     */
    public void reset() {
        release();
        m_submitted = false;
        m_thumb.animate().cancel();
        m_thumb.setTranslationX(0);
        m_title.setText(m_titleText);
        m_title.setAlpha(1f);
    }

    /**
     * Drops a drag in progress.
     */
    public void release() {
        if (m_dragging) {
            m_dragging = false;
            m_thumb.animate().translationX(0).start();
            m_title.setAlpha(1f);
        }
    }

    /**
     * The screen is gone: no more events to anyone.
     */
    public void destroy() {
        release();
        m_onSubmitListener = null;
        m_submitListener = null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            release();
        }
        setAlpha(enabled ? 1f : 0.5f);
    }

    private int maxTranslation() {
        return Math.max(0, getWidth() - m_thumb.getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private void moveThumbToEnd() {
        m_thumb.animate().cancel();
        m_thumb.setTranslationX(maxTranslation());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || m_submitted) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = event.getX();
                m_thumbStart = m_thumb.getTranslationX();
                m_dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - m_downX;
                if (!m_simpleMode && (m_dragging || Math.abs(dx) > getResources().getDisplayMetrics().density * 8)) {
                    m_dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    float translation = Math.max(0, Math.min(maxTranslation(), m_thumbStart + dx));
                    m_thumb.setTranslationX(translation);
                    m_title.setAlpha(maxTranslation() > 0 ? 1f - translation / maxTranslation() : 1f);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (m_dragging) {
                    m_dragging = false;
                    if (maxTranslation() > 0 && m_thumb.getTranslationX() >= SUBMIT_FRACTION * maxTranslation()) {
                        onFullSlide();
                    } else {
                        m_thumb.animate().translationX(0).start();
                        m_title.setAlpha(1f);
                    }
                } else if (m_simpleMode) {
                    onFullSlide();
                } else {
                    onTap();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void onFullSlide() {
        moveThumbToEnd();
        m_title.setAlpha(1f);
        if (m_onSubmitListener != null) {
            m_onSubmitListener.onSubmit(this);
        }
        if (m_submitListener != null) {
            m_submitListener.onSubmit(this);
        }
    }

    private void onTap() {
        if (m_onSubmitListener != null) {
            m_onSubmitListener.onSubmitAlternative(this);
        }
        if (m_submitListener != null) {
            m_submitListener.onCancel(this);
        }
    }
}
