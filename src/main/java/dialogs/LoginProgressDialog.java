package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import ui.dialog.ProgressDialog2;

/**
 * The login progress dialog whose message may carry links (e.g. to the account application). A
 * tap on a link goes to the listener instead of a browser; cancelling goes to the listener too.
 */
public class LoginProgressDialog extends ProgressDialog2 {

    /** Hears of a tapped link and of the dialog being cancelled. */
    public interface Listener extends DialogInterface.OnCancelListener {
        void onLink(DialogInterface dialog, String url);
    }

    private final Listener m_listener;

    public LoginProgressDialog(Context context, String message, boolean cancellable, boolean preventOutsideTouches, int cancelBtnTextId, Listener listener) {
        super(context, message, cancellable, preventOutsideTouches, cancelBtnTextId, listener);
        m_listener = listener;
        setMessage(message);
    }

    /** Shows the message with its links handed to the listener. */
    @Override
    public void setMessage(CharSequence message) {
        super.setMessage(message == null || m_listener == null ? message : withLinks(message.toString()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        View messageView = findViewById(android.R.id.message);
        if (messageView instanceof TextView) {
            ((TextView) messageView).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /** The HTML message with each link replaced by one that calls the listener. */
    final CharSequence withLinks(String html) {
        Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = span.getURL();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    m_listener.onLink(LoginProgressDialog.this, url);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
