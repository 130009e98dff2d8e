package atws.shared.app;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import com.connection.connect.ClientHandler;

/**
 * The client end of a link to the backend over TLS; its certificate is the first one of the peer's
 * chain in the TLS session.
 */
public class SecureConnection extends ClientHandler implements CertificateHost {
    public SecureConnection(SSLSocket socket) {
        super(socket);
    }

    @Override
    public X509Certificate getCertificate() {
        try {
            Certificate[] chain = ((SSLSocket) socket).getSession().getPeerCertificates();
            return chain.length > 0 && chain[0] instanceof X509Certificate ? (X509Certificate) chain[0] : null;
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }
}
