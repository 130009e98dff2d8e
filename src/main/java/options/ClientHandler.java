package options;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;

/**
 * A view (a row, a button) that shows one value in its text view, hidden as the privacy display
 * mode says while privacy mode is on; an empty value shows the placeholder, when there is one.
 */
public class ClientHandler {

    private final View m_view;
    private final TextView m_valueView;
    private final String m_placeHolder;

    public ClientHandler(View view, int valueTextId, PrivacyDisplayMode privacyDisplayMode) {
        this(view, valueTextId, privacyDisplayMode, null);
    }

    public ClientHandler(View view, int valueTextId, PrivacyDisplayMode privacyDisplayMode, String placeHolder) {
        m_view = view;
        View found = view != null ? view.findViewById(valueTextId) : null;
        m_valueView = found instanceof TextView ? (TextView) found : null;
        m_placeHolder = placeHolder;
        if (m_valueView instanceof PrivacyModeTextView && privacyDisplayMode != null) {
            ((PrivacyModeTextView) m_valueView).initPrivacyDisplayMode(privacyDisplayMode);
        }
    }

    public View getView() {
        return m_view;
    }

    /** A privacy-mode text view masks the value itself while privacy mode is on. */
    public void setValueText(String value) {
        if (m_valueView != null) {
            m_valueView.setText(value == null || value.isEmpty() ? m_placeHolder : value);
        }
    }

    public void setColors(int textColor, int backgroundColor) {
        if (m_valueView != null) {
            m_valueView.setTextColor(textColor);
            m_valueView.setBackgroundColor(backgroundColor);
        }
    }
}
