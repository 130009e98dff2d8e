package atws.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field that takes only ASCII characters (e.g. a contract symbol): any other typed or pasted
 * character is dropped and reported to the listener.
 */
public class AsciiEditText extends AppCompatEditText {

    /**
     * Hears of each character the field refused.
     */
    public interface InvalidCharacterListener {
        void onInvalidCharacter(char c);
    }

    private InvalidCharacterListener m_listener;

    public AsciiEditText(Context context) {
        super(context);
        init();
    }

    public AsciiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AsciiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        InputFilter[] filters = getFilters();
        InputFilter[] all = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, all, 0, filters.length);
        all[filters.length] = this::filterAscii;
        setFilters(all);
    }

    public void setInvalidCharacterListener(InvalidCharacterListener listener) {
        m_listener = listener;
    }

    /**
     * @return null to keep the input as it is, else the input without its non-ASCII characters
     */
    CharSequence filterAscii(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        boolean refused = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c <= 0x7F) {
                kept.append(c);
            } else {
                refused = true;
                if (m_listener != null) {
                    m_listener.onInvalidCharacter(c);
                }
            }
        }
        return refused ? kept : null;
    }
}
