package options;

import android.view.View;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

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
    private int m_decimals = -1;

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

    /** The text view that shows the value; null when the view has none. */
    public TextView getValueView() {
        return m_valueView;
    }

    /** A privacy-mode text view masks the value itself while privacy mode is on. */
    public void setValueText(String value) {
        if (m_valueView != null) {
            m_valueView.setText(value == null || value.isEmpty() ? m_placeHolder : applyDecimals(value));
        }
    }

    public void setText(String value) {
        setText((CharSequence) value);
    }

    /** The value as text (a plain text, so numbers get the decimals). */
    public void setText(CharSequence value) {
        setValueText(value == null ? null : value.toString());
    }

    /** The typeface style of the value (Typeface.NORMAL, BOLD, ITALIC, BOLD_ITALIC). */
    public void setTextStyle(int style) {
        if (m_valueView != null) {
            m_valueView.setTypeface(null, style);
        }
    }

    /** A styled text, shown as it is, in that colour. */
    public void setText(CharSequence value, int textColor) {
        if (m_valueView != null) {
            m_valueView.setText(value == null || value.length() == 0 ? m_placeHolder : value);
            m_valueView.setTextColor(textColor);
        }
    }

    /** The background of the value cell. */
    public void setBackgroundColor(int color) {
        if (m_valueView != null) {
            m_valueView.setBackgroundColor(color);
        }
    }

    public void setVisibility(int visibility) {
        if (m_view != null) {
            m_view.setVisibility(visibility);
        }
    }

    /** Plain numbers are shown with that many decimals from now on; other texts stay as they are. */
    public void setDecimals(int decimals) {
        m_decimals = decimals;
    }

    private String applyDecimals(String value) {
        if (m_decimals < 0) {
            return value;
        }
        String plain = value.replace(",", "");
        if (!plain.matches("-?\\d*\\.?\\d+")) {
            return value;
        }
        DecimalFormat format = new DecimalFormat(value.indexOf(',') >= 0 ? "#,##0" : "0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMinimumFractionDigits(m_decimals);
        format.setMaximumFractionDigits(m_decimals);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(new java.math.BigDecimal(plain));
    }

    public void setColors(int textColor, int backgroundColor) {
        if (m_valueView != null) {
            m_valueView.setTextColor(textColor);
            m_valueView.setBackgroundColor(backgroundColor);
        }
    }
}
