package atws.shared.app;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The host names that a server certificate stands for: its DNS subject alternative names, else the common name of
 * its subject.
 */
public final class HostnameVerifier {

    private static final int DNS_NAME = 2;

    private HostnameVerifier() {
    }

    public static String[] getHostNames(X509Certificate certificate) {
        List<String> names = new ArrayList<>();
        try {
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> altName : altNames) {
                    if (altName.size() > 1 && Integer.valueOf(DNS_NAME).equals(altName.get(0))) {
                        names.add(String.valueOf(altName.get(1)));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // no alternative names: the common name follows
        }
        if (names.isEmpty()) {
            String cn = commonName(certificate.getSubjectX500Principal().getName());
            if (cn != null) {
                names.add(cn);
            }
        }
        return names.toArray(new String[0]);
    }

    /** The CN value of an RFC 2253 name such as "CN=host.example,O=Org" (commas inside a value are escaped). */
    private static String commonName(String dn) {
        for (String part : dn.split("(?<!\\\\),")) {
            String p = part.trim();
            if (p.regionMatches(true, 0, "CN=", 0, 3)) {
                return p.substring(3).replace("\\,", ",");
            }
        }
        return null;
    }
}
