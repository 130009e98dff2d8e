package auth;

import android.app.Application;

import androidx.biometric.BiometricManager;
import androidx.fragment.app.FragmentManager;

import logging.TimedLogger;

/**
 * Shows the PIN and fingerprint dialogs of one authentication call; the platform side says how
 * each dialog is made.
 */
public abstract class BaseAuthDialogController {
    private static TimedLogger s_logger;
    private static Application s_app;
    private static boolean s_altMessageMode;
    private static boolean s_extraInfo;
    private static boolean s_altExtraInfo;

    private final FragmentManager m_fragmentManager;
    private final AuthCallback m_callback;

    public BaseAuthDialogController(FragmentManager fragmentManager, AuthCallback callback) {
        m_fragmentManager = fragmentManager;
        m_callback = callback;
    }

    /**
     * Keeps the logger of the dialogs and the application, which tells whether the device has a
     * fingerprint reader.
     */
    public static void installLogger(TimedLogger logger, Application app) {
        s_logger = logger;
        s_app = app;
    }

    public static TimedLogger logger() {
        return s_logger;
    }

    /** The info dialog speaks of "this device" rather than of the user. */
    public static boolean isAltMessageMode() {
        return s_altMessageMode;
    }

    public static boolean hasAltExtraInfo() {
        return s_altExtraInfo;
    }

    public static boolean hasExtraInfo() {
        return s_extraInfo;
    }

    public FragmentManager getFragmentManager() {
        return m_fragmentManager;
    }

    public AuthCallback getCallback() {
        return m_callback;
    }

    /**
     * The fingerprint dialog where the device can check one, the PIN dialog otherwise.
     */
    public void showAuthDialog() {
        if (s_logger != null) {
            s_logger.log("showAuthDialog uid=" + m_callback.callUid());
        }
        if (s_app != null && BiometricManager.from(s_app).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS) {
            showFingerprintDialog();
        } else {
            showPinDialog();
        }
    }

    public abstract String getTitle();

    public abstract void showPinDialog();

    public abstract void showFingerprintDialog();
}
