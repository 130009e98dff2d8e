package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text view of a formatted value (an amount, an account): hidden in privacy mode as its
 * PrivacyDisplayMode says, like every PrivacyModeTextView.
 */
public class FormattedTextView extends PrivacyModeTextView {

    public FormattedTextView(Context context) {
        super(context);
    }

    public FormattedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormattedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
