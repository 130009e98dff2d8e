package atws.shared.ui.component;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import kotlin.jvm.functions.Function1;

/**
 * Text view whose links run an action of the app instead of opening their URL, and that can show
 * its links without underline.
 */
public class LinkTextView extends AppCompatTextView {

    private boolean m_noUnderline;

    public LinkTextView(Context context) {
        super(context);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes the current text run the action when clicked: only its links when onlyLinks is set
     * (the rest of the text stays plain), else the whole text.
     */
    public void linkClickCallback(final Runnable action, boolean onlyLinks) {
        Spannable text = spannableText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        if (onlyLinks) {
            for (URLSpan link : links) {
                replace(text, link, new ActionSpan(action));
            }
        } else {
            for (URLSpan link : links) {
                text.removeSpan(link);
            }
            text.setSpan(new ActionSpan(action), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(text, BufferType.SPANNABLE);
    }

    /**
     * A click on a link of the current text goes to the callback first, with the link's url; when it
     * answers false (it did not open the url), the link opens as usual. Without onlyLinks the whole
     * text is the first link.
     */
    public void linkClickUrlCallback(final Function1<String, Boolean> callback, boolean onlyLinks) {
        Spannable text = spannableText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        if (onlyLinks) {
            for (URLSpan link : links) {
                replace(text, link, new CallbackUrlSpan(link.getURL(), callback));
            }
        } else if (links.length > 0) {
            String url = links[0].getURL();
            for (URLSpan link : links) {
                text.removeSpan(link);
            }
            text.setSpan(new CallbackUrlSpan(url, callback), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(text, BufferType.SPANNABLE);
    }

    /**
     * Shows the links of the current text, and those that linkClickCallback makes, without underline.
     */
    public void stripUnderLines() {
        m_noUnderline = true;
        Spannable text = spannableText();
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            if (!(link instanceof CallbackUrlSpan)) {
                replace(text, link, new PlainUrlSpan(link.getURL()));
            }
        }
        setText(text, BufferType.SPANNABLE);
    }

    private Spannable spannableText() {
        CharSequence text = getText();
        return text instanceof Spannable ? (Spannable) text : new SpannableString(text);
    }

    private static void replace(Spannable text, Object oldSpan, Object newSpan) {
        int start = text.getSpanStart(oldSpan);
        int end = text.getSpanEnd(oldSpan);
        int flags = text.getSpanFlags(oldSpan);
        text.removeSpan(oldSpan);
        text.setSpan(newSpan, start, end, flags);
    }

    private final class ActionSpan extends ClickableSpan {
        private final Runnable m_action;

        ActionSpan(Runnable action) {
            m_action = action;
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (m_action != null) {
                m_action.run();
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(!m_noUnderline);
        }
    }

    private final class CallbackUrlSpan extends URLSpan {
        private final Function1<String, Boolean> m_callback;

        CallbackUrlSpan(String url, Function1<String, Boolean> callback) {
            super(url);
            m_callback = callback;
        }

        @Override
        public void onClick(@NonNull View widget) {
            Boolean handled = m_callback != null ? m_callback.invoke(getURL()) : null;
            if (!Boolean.TRUE.equals(handled)) {
                super.onClick(widget);
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(!m_noUnderline);
        }
    }

    private static final class PlainUrlSpan extends URLSpan {
        PlainUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
