package atws.activity.base;

import android.content.Intent;
import android.os.SystemClock;

/**
 * Drops a repeat of the activity intent just started, as a double tap makes: an intent equal to the
 * last one (extras aside) within DEBOUNCE_MILLIS is debounced.
 */
public class ContactUsService {

    static final long DEBOUNCE_MILLIS = 700;

    private Intent m_lastIntent;

    private long m_lastTime;

    public boolean isDebounced(Intent intent) {
        long now = SystemClock.elapsedRealtime();
        boolean repeat = m_lastIntent != null && m_lastIntent.filterEquals(intent) && now - m_lastTime < DEBOUNCE_MILLIS;
        if (!repeat) {
            m_lastIntent = intent;
            m_lastTime = now;
        }
        return repeat;
    }
}
