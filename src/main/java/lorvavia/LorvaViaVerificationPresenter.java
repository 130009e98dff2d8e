package lorvavia;

import app.resources2.ResourceStrings;
import atws.app.R;

/**
 * Part of the plain stand-in for the authenticator service (a sign-in service this host does not
 * have, see README: stand-ins): the model of the customer verification screen. It takes the PIN the
 * user entered with the verification code, its timestamp and the user id, and reports the result to
 * its listener, also to one bound after the result came. With no authenticator service here, every
 * verification ends failed, with the text that the authenticator is not available.
 */
public class LorvaViaVerificationPresenter {

    public static final String MODEL_TAG = "LorvaViaVerificationPresenter";

    /** Hears the result of a verification. */
    public interface Listener {
        void onResult(LorvaViaState.Result result);
    }

    private Listener m_listener;
    private LorvaViaState.Result m_result;

    public synchronized void setListener(Listener listener) {
        m_listener = listener;
        deliver();
    }

    public void verify(String pin, String custVerifyCode, String timestampForHash, String userId) {
        synchronized (this) {
            m_result = LorvaViaState.Result.failure(ResourceStrings.getString(R.string.LORVAVIA_NOT_AVAILABLE));
        }
        deliver();
    }

    private void deliver() {
        Listener listener;
        LorvaViaState.Result result;
        synchronized (this) {
            listener = m_listener;
            result = m_result;
            if (listener == null || result == null) {
                return;
            }
            m_result = null;
        }
        listener.onResult(result);
    }
}
