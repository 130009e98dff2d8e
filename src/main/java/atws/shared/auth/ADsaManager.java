package atws.shared.auth;

import android.app.Activity;
import android.net.Uri;

import com.connection.auth2.AuthCallbackBase;
import com.connection.auth2.DsaAuthProcessor;

/**
 * Stand-in for the secure second-factor sign-in through the broker's companion authenticator app (sDSA: the login
 * hands the challenge to that app and gets the answer back through a link) and for the app's ads of it. A sign-in
 * service of another app is not rebuilt here: no companion app is present, so a second-factor login always goes on
 * with the challenge dialog, no ads are shown and no answer comes back.
 */
public final class ADsaManager {

    /** How a DSA challenge can be answered. */
    public enum DsaChallengeProcessor {
        /** The companion app answers the challenge itself (the login opens it). */
        MERGED(true),
        /** The challenge is answered by hand in the challenge dialog. */
        NONE(false);

        private final boolean m_challengeVerified;

        DsaChallengeProcessor(boolean challengeVerified) {
            m_challengeVerified = challengeVerified;
        }

        /** The companion app verified the challenge. */
        public boolean challengeVerified() {
            return m_challengeVerified;
        }
    }

    private ADsaManager() {
    }

    /** The companion app can take over the challenge of this login: it can only when the app is present. */
    public static boolean isSupported(DsaAuthProcessor processor) {
        return false;
    }

    /** The authentication is of the DSA kind that the companion app answers. */
    public static boolean isDsaSubType(AuthCallbackBase processor) {
        return false;
    }

    public static DsaChallengeProcessor processor(String hashedVerifier, String verifier) {
        return DsaChallengeProcessor.NONE;
    }

    /** The companion app's answer (a link back into this app): none arrives without the app. */
    public static void processResponse(Uri data, Activity activity) {
    }

    /** The error text of the companion app's service, or null. */
    public static String restErrorMessage() {
        return null;
    }

    /** The login waits in the background for the companion app. */
    public static boolean isInBackground() {
        return false;
    }

    public static void reset() {
    }

    public static boolean showAds() {
        return false;
    }

    public static boolean shouldShowAds() {
        return showAds();
    }

    public static void onAdsClosed() {
    }
}
