package com.connection.auth2;

import java.util.function.Consumer;

import com.connection.connect.TokenRequest;

/**
 * The login asks for a stored permanent (or TST) token: the user unlocks the stored tokens with
 * the texts of the request, and the tokens chosen go on to the login.
 */
public class PermanentTokenAuth {
    private final TokenRequest m_request;
    private final Consumer<LoadedTokenDataList> m_tokenSink;

    public PermanentTokenAuth(TokenRequest request, Consumer<LoadedTokenDataList> tokenSink) {
        m_request = request;
        m_tokenSink = tokenSink;
    }

    public TokenRequest tokenRequest() {
        return m_request;
    }

    /**
     * Hands the tokens on to the login (an empty list when the user gave none) and tells whether
     * a permanent or TST token is among them.
     */
    public boolean selectTokens(LoadedTokenDataList tokens) {
        LoadedTokenDataList list = tokens == null ? new LoadedTokenDataList() : tokens;
        m_tokenSink.accept(list);
        return list.getPstTokenData() != null || list.getTstTokenData() != null;
    }
}
