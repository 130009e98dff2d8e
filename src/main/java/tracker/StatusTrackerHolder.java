package tracker;

import atws.shared.persistent.TokenStorage;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenData;

/** The token of the status tracker (AuthState.STATUS_TRACKER), kept in its own token storage. */
public class StatusTrackerHolder {
    private final TokenStorage m_storage = new TokenStorage("STATUS_TRACKER", () -> { });

    /** The stored token; null when there is none with token bytes. */
    public TokenData readTokens(LoadedTokenDataList.ReadTokensMode mode) {
        return m_storage.hasValidToken() ? m_storage.getToken() : null;
    }

    public void clearTokenData() {
        m_storage.clearToken();
    }
}
