package ibkeycontroller;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.activity.lorvavia.LorvaViaStandInHostFragment;

/**
 * Drives the new password screen that a link opens: the link's session id names the password
 * reset, and the authenticator service answers with the new password, which
 * LorvaViaNewPasswordFragment shows. Plain stand-in: the authenticator service (a sign-in service)
 * is not on this host, so the screen shows its "not available" page, and back leaves it.
 */
public class LorvaViaNewPasswordController extends LorvaViaFragmentController {

    private final String m_sessionId;

    public LorvaViaNewPasswordController(Bundle savedInstanceState, LorvaViaHostFragment<?, ?> hostFragment, int rootHolder, String sessionId) {
        super(savedInstanceState, hostFragment, rootHolder);
        m_sessionId = sessionId;
        if (getFragment() == null) {
            showFragment(new LorvaViaStandInHostFragment.UnavailablePage(), "lorvavia_unavailable");
        }
    }

    /** The password reset's session, from the link; null when the screen was not opened by one. */
    public String sessionId() {
        return m_sessionId;
    }
}
