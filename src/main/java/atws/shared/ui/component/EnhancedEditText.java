package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's numeric/text entry field. Focus controllers recognise it: moving focus from one such
 * field to another keeps the soft keyboard up.
 */
public class EnhancedEditText extends AppCompatEditText {

    public EnhancedEditText(Context context) {
        super(context);
    }

    public EnhancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Runnable backPressedCallback;

    /** The callback runs when the back key closes the soft keyboard of this field. */
    public void onBackPressedCallback(Runnable callback) {
        backPressedCallback = callback;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backPressedCallback != null) {
            backPressedCallback.run();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
