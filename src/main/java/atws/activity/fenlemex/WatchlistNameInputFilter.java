package atws.activity.fenlemex;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import atws.app.R;

import com.connection.fix.FixUtils;

/**
 * Keeps out of a watchlist name the characters that the name cannot carry to the server: control
 * characters and the message separator. A dropped character is pointed out with a toast.
 */
public class WatchlistNameInputFilter implements InputFilter {

    private final Activity m_activity;

    public WatchlistNameInputFilter(Activity activity) {
        m_activity = activity;
    }

    static boolean isAllowed(char c) {
        return !Character.isISOControl(c) && FixUtils.SEPARATOR.indexOf(c) < 0;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (!isAllowed(c)) {
                if (kept == null) {
                    kept = new StringBuilder(source.subSequence(start, i));
                }
            } else if (kept != null) {
                kept.append(c);
            }
        }
        if (kept == null) {
            return null;
        }
        if (m_activity != null) {
            Toast.makeText(m_activity, R.string.INVALID_CHARACTER_WARNING, Toast.LENGTH_SHORT).show();
        }
        return kept;
    }
}
