package com.connection.auth2;

import java.util.List;

import com.connection.connect.ICredentials;

/**
 * A challenge of the login that the user answers (a security code for the challenge shown, with
 * its verifier and the nonce of the exchange): the answer goes back through onError(code), as with
 * every AuthProcessor.
 */
public abstract class AuthCallbackBase extends AuthProcessor {
    public final ICredentials user;

    public AuthCallbackBase(ICredentials user, String sessionInfo) {
        super(user, sessionInfo);
        this.user = user;
    }

    /** The challenge to show the user. */
    public abstract String getChallenge();

    @Override
    public String challenge() {
        return getChallenge();
    }

    /** What the device of the second factor checks the challenge with; null when none. */
    public String getVerifier() {
        return null;
    }

    public int getNonce() {
        return 0;
    }

    /** The second factors offered with the challenge (TokenChoice), or null. */
    public List getChoices() {
        return null;
    }
}
