/*
 * Wraps androidx's FingerprintManagerCompat so that callers work with this class's own types
 * rather than androidx ones. create() builds the helper from a Context. authenticate() turns an
 * optional CryptoWrapper into the androidx crypto object and starts an attempt. It also registers
 * an adapter that forwards each androidx event to the caller's Callback, converting a success into
 * an AuthResult.
 */
package fingerprint;

import android.content.Context;
import android.os.Handler;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import javax.crypto.Cipher;

/** The device's fingerprint sensor, over androidx's FingerprintManagerCompat. */
public class FingerprintHelper {
    private final FingerprintManagerCompat m_manager;

    private FingerprintHelper(FingerprintManagerCompat manager) {
        m_manager = manager;
    }

    public static FingerprintHelper create(Context context) {
        return new FingerprintHelper(FingerprintManagerCompat.from(context));
    }

    public boolean isHardwareDetected() {
        return m_manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return m_manager.hasEnrolledFingerprints();
    }

    /** Starts one sensor attempt; its outcome reaches the callback (on the handler's thread, the main one when null). */
    public void authenticate(CryptoWrapper crypto, int flags, CancellationSignal cancel, final Callback callback, Handler handler) {
        // A CryptoObject is built only when a wrapper with a non-null cipher is given; otherwise
        // null is passed, and the attempt only confirms the finger without unlocking a cipher.
        FingerprintManagerCompat.CryptoObject cryptoObject = crypto != null && crypto.getCipher() != null
                ? new FingerprintManagerCompat.CryptoObject(crypto.getCipher()) : null;
        m_manager.authenticate(cryptoObject, flags, cancel, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                callback.onAuthenticationError(errMsgId, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                callback.onAuthenticationHelp(helpMsgId, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                FingerprintManagerCompat.CryptoObject object = result.getCryptoObject();
                // The result may carry no crypto object; the AuthResult then still gets a
                // CryptoWrapper, whose cipher is null, so getCryptoObject() on a success delivered
                // here is never null.
                callback.onAuthenticationSucceeded(new AuthResult(new CryptoWrapper(object != null ? object.getCipher() : null)));
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }
        }, handler);
    }

    /** The cipher an attempt unlocks; none: the attempt only confirms the finger. */
    public static class CryptoWrapper {
        private final Cipher m_cipher;

        public CryptoWrapper(Cipher cipher) {
            m_cipher = cipher;
        }

        public Cipher getCipher() {
            return m_cipher;
        }
    }

    /** A matched finger, with the cipher it unlocked. */
    public static class AuthResult {
        private final CryptoWrapper m_crypto;

        public AuthResult(CryptoWrapper crypto) {
            m_crypto = crypto;
        }

        public CryptoWrapper getCryptoObject() {
            return m_crypto;
        }
    }

    /**
     * The listener that authenticate() forwards each androidx event to, one method per event,
     * unchanged apart from the success result being rewrapped.
     */
    public abstract static class Callback {
        public abstract void onAuthenticationError(int errMsgId, CharSequence errString);

        public abstract void onAuthenticationFailed();

        public abstract void onAuthenticationHelp(int helpMsgId, CharSequence helpString);

        public abstract void onAuthenticationSucceeded(AuthResult result);
    }
}
