package atws.shared.app;

import java.security.cert.X509Certificate;

/**
 * Hands a server certificate that the device does not trust to the one listener of the login (it
 * shows the certificate to the user).
 */
public final class CertificateProblemHandler {

    public interface CertificateProblemListener {
        void onCertificateProblem(String hostName, X509Certificate cert, String errMsg);
    }

    private static volatile CertificateProblemListener s_listener;

    private CertificateProblemHandler() {
    }

    /** The listener replaces the one set before. */
    public static void setListener(CertificateProblemListener listener) {
        s_listener = listener;
    }

    /** Reports the host's untrusted certificate; with no listener it goes unseen. */
    public static void onCertificateProblem(String hostName, X509Certificate cert, String errMsg) {
        CertificateProblemListener listener = s_listener;
        if (listener != null) {
            listener.onCertificateProblem(hostName, cert, errMsg);
        }
    }
}
