package atws.shared.util;

import android.widget.TextView;

/**
 * Sets texts on text views.
 */
public final class TextViewHelper {

    private TextViewHelper() {
    }

    /** Shows the HTML text (line breaks kept) in the view. */
    public static void setHtmlText(TextView view, String html) {
        view.setText(BaseUIUtil.htmlToSpanned(html));
    }
}
