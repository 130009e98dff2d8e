package atws.shared.app;

import java.security.cert.X509Certificate;

/**
 * A link that knows the certificate the backend showed (null when it showed none).
 */
public interface CertificateHost {
    X509Certificate getCertificate();
}
