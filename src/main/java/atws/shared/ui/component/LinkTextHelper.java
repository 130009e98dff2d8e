package atws.shared.ui.component;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Binds an action to the links of any text view's text, as LinkTextView does for its own.
 */
public class LinkTextHelper {

    public final TextView textView;

    public LinkTextHelper(TextView textView) {
        this.textView = textView;
    }

    /**
     * The action runs on a click on a link of the current text when onlyLinks is set (the rest stays
     * plain), else on a click anywhere on the text.
     */
    public void bindLinkAction(final Runnable action, boolean onlyLinks) {
        CharSequence current = textView.getText();
        Spannable text = current instanceof Spannable ? (Spannable) current : new SpannableString(current);
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan link : links) {
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            int flags = text.getSpanFlags(link);
            text.removeSpan(link);
            if (onlyLinks) {
                text.setSpan(actionSpan(action), start, end, flags);
            }
        }
        if (!onlyLinks) {
            text.setSpan(actionSpan(action), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(text, TextView.BufferType.SPANNABLE);
    }

    private static ClickableSpan actionSpan(final Runnable action) {
        return new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (action != null) {
                    action.run();
                }
            }
        };
    }
}
