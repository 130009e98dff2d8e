package atws.shared.activity.login;

import java.nio.charset.StandardCharsets;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;

import login.UserCredentials;

/**
 * Builds the credentials of a login from what another sign-in gave.
 */
public class LoginModels {
    private LoginModels() {
    }

    /**
     * The credentials of a session that a web sign-in opened: the session id as the login, the
     * bearer token as the session's token of the given type. The region is the one the session
     * was opened in; the credentials hold no region, so it is not kept.
     */
    public static UserCredentials create(String sessionId, String bearerToken, XYZSessionTokenType type, boolean paperTrading,
                                         String region) {
        LoadedTokenData token = new LoadedTokenData(sessionId,
                new TokenByteData(bearerToken.getBytes(StandardCharsets.UTF_8), TokenByteData.ENCRYPTION.PC_READY),
                type, System.currentTimeMillis(), 0L);
        UserCredentials credentials = new UserCredentials(sessionId, "", new LoadedTokenDataList(token), paperTrading);
        credentials.setToken(bearerToken);
        return credentials;
    }
}
