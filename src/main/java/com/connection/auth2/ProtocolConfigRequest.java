package com.connection.auth2;

import com.connection.connect.ICredentials;

/**
 * A request for the tokens of the user that a login with a stored token needs: whoever loads them
 * hands them to onTokenListLoaded, which starts the exchange (false: it could not).
 */
public interface ProtocolConfigRequest {
    ICredentials getUser();

    boolean onTokenListLoaded(LoadedTokenDataList tokens);
}
