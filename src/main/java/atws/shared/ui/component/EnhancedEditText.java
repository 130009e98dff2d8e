package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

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
}
