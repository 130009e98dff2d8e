package atws.shared.app;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where the e-mail confirmation of each demo (e-mail login) user stands, as the server reports it: a NEW user has not
 * confirmed the address yet (the login screen marks the user as new), a PENDING one was sent the mail, a CONFIRMED
 * one has confirmed it.
 */
public class UserDemoMailConfirmation {

    public enum State {
        NEW,
        PENDING,
        CONFIRMED
    }

    private final Map<String, State> m_states = new ConcurrentHashMap<>();

    /** The user's state; null for a user the server did not report on. */
    public State getState(String userName) {
        return userName == null ? null : m_states.get(key(userName));
    }

    public void setState(String userName, State state) {
        if (userName == null) {
            return;
        }
        if (state == null) {
            m_states.remove(key(userName));
        } else {
            m_states.put(key(userName), state);
        }
    }

    /** E-mail addresses compare without case. */
    private static String key(String userName) {
        return userName.trim().toLowerCase(Locale.US);
    }
}
