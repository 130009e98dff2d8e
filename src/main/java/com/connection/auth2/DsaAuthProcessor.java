package com.connection.auth2;

import java.util.List;

/**
 * The second factor that a companion device answers (DSA): the verifier the server sent for the
 * challenge, its hash, and the devices (mechanisms) the user may answer on.
 */
public abstract class DsaAuthProcessor extends AuthProcessor {
    private final String m_verifier;
    private final String m_verifierHash;
    private final List m_mechanisms;

    public DsaAuthProcessor(List processors, String name, String verifier, String verifierHash, List mechanisms) {
        super(processors, name);
        m_verifier = verifier;
        m_verifierHash = verifierHash;
        m_mechanisms = mechanisms;
    }

    public String verifier() {
        return m_verifier;
    }

    public String verifierHash() {
        return m_verifierHash;
    }

    public List mechanisms() {
        return m_mechanisms;
    }

    /** The kind of second factor (TokenChoice type) the login's protocol answers with. */
    public int tokenSubType() {
        AuthenticationProtocol protocol = AuthenticationHandler.currentHandler.get().protocol;
        return protocol != null ? protocol.getSecondFactorType() : tokens.TokenChoice.TYPE_DEFAULT;
    }
}
