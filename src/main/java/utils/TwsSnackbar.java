package utils;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

/**
 * A message that a screen shows in a snackbar above its anchor (e.g. the Done button) for the
 * given time. Asking again within the quiet time after it was last shown shows nothing.
 */
public class TwsSnackbar {

    private final String m_tag;
    private final Fragment m_fragment;
    private final View m_anchor;
    private final CharSequence m_text;
    private final int m_durationMs;
    private final int m_quietMs;
    private long m_lastShown;

    public TwsSnackbar(String tag, Fragment fragment, View anchor, CharSequence text, int durationMs, int quietMs) {
        m_tag = tag;
        m_fragment = fragment;
        m_anchor = anchor;
        m_text = text;
        m_durationMs = durationMs;
        m_quietMs = quietMs;
    }

    /** False when the screen has no view or the quiet time after the last showing runs. */
    public boolean show() {
        View view = m_fragment.getView();
        long now = System.currentTimeMillis();
        if (view == null || (m_lastShown != 0 && now - m_lastShown < m_quietMs)) {
            return false;
        }
        m_lastShown = now;
        Snackbar snackbar = Snackbar.make(view, m_text, Snackbar.LENGTH_LONG).setDuration(m_durationMs);
        if (m_anchor != null && m_anchor.isShown()) {
            snackbar.setAnchorView(m_anchor);
        }
        snackbar.show();
        Logger2.log("TwsSnackbar " + m_tag + " shown");
        return true;
    }
}
