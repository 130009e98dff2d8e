package atws.shared.ui.component;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import atws.app.R;

/**
 * A server message shown as a snackbar: its text (with an optional link line under it) and either one
 * action button or a control that shows all actions.
 */
public class SnackBarWrapper {

    public static final int DEFAULT_DURATION = Snackbar.LENGTH_LONG;
    static final int MAX_LINES = 6;

    private final Snackbar m_snackbar;
    private final boolean m_singleAction;
    private CharSequence m_text = "";
    private String m_linkText;

    private SnackBarWrapper(Snackbar snackbar, boolean singleAction, boolean textInOneLine) {
        m_snackbar = snackbar;
        m_singleAction = singleAction;
        TextView text = textView();
        if (text != null) {
            // A long action caption goes under the text, so the text may take more lines.
            text.setMaxLines(textInOneLine ? 2 : MAX_LINES);
        }
    }

    /**
     * @param duration Snackbar duration; -2 (LENGTH_INDEFINITE) keeps it until dismissed
     */
    public static SnackBarWrapper create(ViewGroup parent, int duration, boolean singleAction, boolean textInOneLine) {
        return new SnackBarWrapper(Snackbar.make(parent, "", duration), singleAction, textInOneLine);
    }

    public View getView() {
        return m_snackbar.getView();
    }

    public void setText(CharSequence text) {
        m_text = text == null ? "" : text;
        applyText();
    }

    /**
     * Shows the link text as an underlined line under the message (tapping the text opens the link).
     */
    public void showLink(boolean show, String linkText) {
        m_linkText = show ? linkText : null;
        applyText();
    }

    public void setAction(CharSequence caption, View.OnClickListener listener) {
        m_snackbar.setAction(caption, listener);
    }

    /**
     * With several actions, the action button reads "All" and runs the listener (which lists them).
     */
    public void setShowAllActions(View.OnClickListener listener) {
        if (!m_singleAction) {
            m_snackbar.setAction(R.string.ALL, listener);
        }
    }

    public void show() {
        m_snackbar.show();
    }

    CharSequence text() {
        SpannableStringBuilder sb = new SpannableStringBuilder(m_text);
        if (m_linkText != null && m_linkText.length() > 0) {
            int start = sb.length() + 1;
            sb.append('\n').append(m_linkText);
            sb.setSpan(new UnderlineSpan(), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    private void applyText() {
        m_snackbar.setText(text());
    }

    private TextView textView() {
        return m_snackbar.getView().findViewById(R.id.snackbar_text);
    }
}
