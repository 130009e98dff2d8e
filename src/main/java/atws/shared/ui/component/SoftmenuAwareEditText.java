package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field that tells its listener when the soft keyboard comes up for it: when it takes the
 * focus or is tapped while focused.
 */
public class SoftmenuAwareEditText extends AppCompatEditText {

    /**
     * Hears that the soft keyboard was opened for the field.
     */
    public interface SoftmenuListener {
        void onSoftmenuShown();
    }

    private SoftmenuListener m_listener;

    public SoftmenuAwareEditText(Context context) {
        super(context);
    }

    public SoftmenuAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftmenuAwareEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void softmenuListener(SoftmenuListener listener) {
        m_listener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            notifyShown();
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (hasFocus()) {
            notifyShown();
        }
        return handled;
    }

    private void notifyShown() {
        if (m_listener != null) {
            m_listener.onSoftmenuShown();
        }
    }
}
