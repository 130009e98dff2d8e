/*
 * Encrypted store for one session token, built on AbstractStorage under a key prefixed with
 * TokenStorage:. encodeToken flattens a SessionToken into eight string fields and createItem
 * rebuilds it from them, tolerating shorter older records, while getToken reads the item at index
 * 0. Writes go through saveToken, which requires storage-encrypted bytes, replaces the list
 * content and runs the callback given at construction; the clear and timestamp methods build a new
 * token and save it through saveTokenSafely.
 */
package atws.shared.persistent;

import android.util.Base64;

import atws.shared.app.AppFlags;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.SessionToken;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenData;
import com.connection.auth2.XYZSessionTokenType;

import java.util.ArrayList;
import java.util.List;

import text.StringUtils;
import utils.Logger2;

/**
 * Class for encrypted storage of tokens
 */
public class TokenStorage extends AbstractStorage
{

    public final Runnable saveCallback;

    public TokenStorage(String key, Runnable paramRunnable)
    {
        super(key);
        saveCallback = paramRunnable;
    }

    @Override
    public List toFields(Object item)
    {
        return encodeToken((SessionToken) item);
    }

    @Override
    public String deriveKey(String key)
    {
        return "TokenStorage:" + key;
    }

    //Clears binary part of the current token
    public void clearToken()
    {
        clearTokenBytes(getToken());
    }

    // Replaces the token with one that has empty bytes and a zero timestamp
    public void clearTokenBytes(SessionToken toReset)
    {
        if (toReset == null) {
            return;
        }
        // The replacement is built from the user, empty bytes, the type and timestamp 0; a null
        // token is ignored.
        saveTokenSafely(new SessionToken(toReset.getUser(), TokenByteData.EMPTY, toReset.getType(), 0L), "Failed to clear token data!");
    }

    @Override
    public SessionToken createItem(List value)
    {
        // An empty record decodes to a dummy token with no type instead of throwing.
        if (value.size() == 0) {
            getLogger().warning(".decodeRecord no items to decode. Using dummy token");
            return SessionToken.dummy(null);
        }
        // Field order is user, type id, Base64 bytes, timestamp, then optional timeout, nonce,
        // event signing key and removal mark. It must match encodeToken. A four-field record still decodes: timeout
        // stays null, and nonce and key stay empty.
        int items = 0;
        int valueIdx = items++;
        String user = (String) value.get(valueIdx);
        valueIdx = items++;
        String xytype = (String) value.get(valueIdx);
        valueIdx = items++;
        String tokenData = (String) value.get(valueIdx);
        valueIdx = items++;
        String timeData = (String) value.get(valueIdx);
        String timeoutData = null;

        if (value.size() > items) {
            valueIdx = items++;
            timeoutData = (String) value.get(valueIdx);
        }
        String nonce = "";
        if (value.size() > items) {
            valueIdx = items++;
            nonce = (String) value.get(valueIdx);
        }
        String eventSigningKey = "";
        if (value.size() > items) {
            valueIdx = items++;
            eventSigningKey = (String) value.get(valueIdx);
        }
        boolean markedForRemoval = false;
        if (value.size() > items) {
            valueIdx = items++;
            markedForRemoval = "1".equals(value.get(valueIdx));
        }
        XYZSessionTokenType sessionTokenType = null;
        try {
            // A non-numeric type id is logged and the type is left null; decoding still goes on.
            sessionTokenType = XYZSessionTokenType.byId(Integer.parseInt(xytype));
        }
        catch (NumberFormatException x) {
            getLogger().err("decodeRecord. Failed to decode token type:" + xytype);
        }
        // An empty user gives a dummy token that keeps whatever type was parsed.
        if (StringUtils.isEmpty(user)) {
            getLogger().warning(".decodeRecord user is empty. Using dummy token");
            return SessionToken.dummy(sessionTokenType);
        }
        // Empty timestamp and timeout become 0, while any other non-numeric text makes
        // Long.parseLong throw NumberFormatException, which is not caught here.
        long timestamp = StringUtils.isEmpty(timeData) ? 0 : Long.parseLong(timeData);
        // Bytes are Base64-decoded with the same flag 2 that encodeToken uses, and are tagged as
        // storage-encrypted, so saveToken accepts the rebuilt token.
        byte[] tokenBytes = StringUtils.isEmpty(tokenData) ? new byte[0] : Base64.decode(tokenData, 2);
        long timeout = StringUtils.isEmpty(timeoutData) ? 0 : Long.parseLong(timeoutData);
        SessionToken token = new SessionToken(user, new TokenByteData(tokenBytes, TokenByteData.ENCRYPTION.STORAGE), sessionTokenType, timestamp, timeout, nonce, eventSigningKey);
        // Example: a six-field record reads the timeout and the nonce, leaves the signing key
        // empty and the removal mark false.
        return markedForRemoval ? SessionToken.markedForRemoval(token) : token;
    }

    public List encodeToken(SessionToken toEncode)
    {
        List list = new ArrayList();
        list.add(toEncode.getUser());
        list.add(String.valueOf(toEncode.getType().id()));
        // Empty bytes are written as an empty string, which createItem turns back into an empty
        // array.
        list.add(toEncode.getTokenBytes().isEmpty() ? "" : Base64.encodeToString(toEncode.getTokenBytes().getBytes(), 2));
        long timestamp = toEncode.getTimestamp();
        // Undefined timestamp and timeout are written as 0, which is how createItem reads empty
        // ones.
        list.add(Logger2.isUndefined(timestamp) ? "0" : String.valueOf(timestamp));
        long timeout = toEncode.getTimeout();
        list.add(Logger2.isUndefined(timeout) ? "0" : String.valueOf(timeout));
        list.add(toEncode.getNonce());
        list.add(StringUtils.notNull(toEncode.getEventSigningKey()));
        // The removal mark is 1 or 0; createItem treats only 1 as marked.
        list.add(toEncode.isMarkedForRemoval() ? "1" : "0");
        return list;
    }

    public boolean hasValidToken()
    {
        SessionToken token = getToken();
        return token != null && !token.isDummy() && !token.getTokenBytes().isEmpty();
    }

    public final void runSaveCallback()
    {
        saveCallback.run();
        // The saved token is logged only in debug mode or while the authentication override is
        // active.
        if (AppFlags.isDebugMode() || AuthenticationHandler.isOverrideActive()) {
            getLogger().log(".saveMe Saved: " + getToken(), true);
        }
    }

    //Update timestamp of the token without touching binary data
    public void updateTimestamp(long paramLong)
    {
        final SessionToken current = getToken();
        if (current == null) {
            getLogger().err(".timestamp Attempt to set timestamp while data is null!");
            return;
        }
        // Built from the user, bytes, type, the new timestamp and the nonce; when there is no
        // current token the error is logged and nothing is saved.
        saveTokenSafely(new SessionToken(current.getUser(), current.getTokenBytes(), current.getType(), paramLong, current.getNonce()), "Failed to update timestamp!");
    }

    public SessionToken getToken()
    {
        return getItems().size() > 0 ? (SessionToken) getItems().get(0) : null;
    }

    public void saveToken(SessionToken token)
    {
        // IllegalAccessError is an Error, not an Exception, so the catch in saveTokenSafely does
        // not intercept it.
        if (token.getTokenBytes().getEncryption() != TokenByteData.ENCRYPTION.STORAGE) {
            throw new IllegalAccessError("Attempt to store non encrypted data!");
        }
        // Clearing before adding leaves this token alone at index 0, where getToken reads it.
        getItems().clear();
        getItems().add(token);
        runSaveCallback();
    }

    public void saveToken(TokenData token)
    {
        saveToken(SessionToken.of(token));
    }

    public final void saveTokenSafely(SessionToken data, String error)
    {
        try {
            saveToken(data);
        }
        catch (Exception e) {
            getLogger().err(".tokenDataInt " + error, e);
        }
    }

    public String getUserName()
    {
        SessionToken token = getToken();
        return token == null ? null : token.getUser();
    }
}
