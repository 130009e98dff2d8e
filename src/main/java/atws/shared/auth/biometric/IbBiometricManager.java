package atws.shared.auth.biometric;

import android.app.Activity;
import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import atws.app.R;
import atws.shared.app.BaseClient;
import callback.AuthCallback;

/**
 * The device's biometric prompt, for the token that biometrics (or the screen lock) protect. The outcome goes to the
 * callback, under its call uid: a fingerprint (biometric) or a PIN (device credential) success, else a failure with
 * the prompt's error code.
 */
public class IbBiometricManager {

    private static final int LOCK_OR_BIOMETRICS = BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    private final Activity m_activity;
    private final AuthCallback m_callback;

    public IbBiometricManager(Activity activity, AuthCallback callback) {
        m_activity = activity;
        m_callback = callback;
    }

    private String m_title;
    private String m_subtitle;
    private String m_description;

    /** The prompt's texts; a null title leaves the default one. */
    public IbBiometricManager setTexts(String title, String subtitle, String description) {
        m_title = title;
        m_subtitle = subtitle;
        m_description = description;
        return this;
    }

    /** The device has a screen lock or enrolled biometrics. */
    public static boolean isLockOrBiometricsAvailable() {
        return canAuthenticate(LOCK_OR_BIOMETRICS);
    }

    /** The device has enrolled strong biometrics. */
    public static boolean isBiometricsAvailable() {
        return canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    private static boolean canAuthenticate(int authenticators) {
        BaseClient client = BaseClient.instance;
        Context context = client != null ? client.getContext() : null;
        return context != null && BiometricManager.from(context).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Shows the prompt; without an activity that can host it the call fails at once. */
    public void authenticate() {
        final long uid = m_callback.callUid();
        if (!(m_activity instanceof FragmentActivity)) {
            m_callback.authFailed(BiometricPrompt.ERROR_HW_UNAVAILABLE, "no activity for the biometric prompt", uid, true);
            return;
        }
        BiometricPrompt prompt = new BiometricPrompt((FragmentActivity) m_activity, ContextCompat.getMainExecutor(m_activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        if (result.getAuthenticationType() == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL) {
                            m_callback.authSucceedWithPin(uid);
                        } else {
                            m_callback.authSucceedWithFingerprint(uid);
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        boolean userCanceled = errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
                        m_callback.authFailed(errorCode, String.valueOf(errString), uid, !userCanceled);
                    }
                });
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(m_title != null ? m_title : m_activity.getString(R.string.fingerprintDialogTitle))
                .setSubtitle(m_subtitle)
                .setDescription(m_description)
                .setAllowedAuthenticators(LOCK_OR_BIOMETRICS)
                .build());
    }
}
