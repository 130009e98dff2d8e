/*
 * Holds the read-only session token and lets it be marked for removal without deleting it. While
 * the token is marked, getToken and hasValidToken act as if none were stored. The marked token
 * stays in storage, so restoreToken can bring it back and checkIfRemoveStorage can clear it for
 * good. Methods that must see a marked token call super.getToken, which bypasses the override.
 */
package atws.shared.persistent;

import com.connection.auth2.SessionToken;

/**
 * Read-only AuthKey storage.
 */
public class ReadOnlyTokenStorage extends TokenStorage {
    public ReadOnlyTokenStorage(String storageId, Runnable logger) {
        super(storageId, logger);
    }

    @Override
    public void clearToken() {
        // Calls clearTokenBytes on the raw stored token, so a marked token is cleared too, instead
        // of calling the superclass clearToken.
        clearTokenBytes(super.getToken());
    }

    @Override
    public boolean hasValidToken() {
        return super.hasValidToken() && !super.getToken().isMarkedForRemoval();
    }

    /** An auto logout may fall back to a read-only session: a read-only token (PST) is stored and not marked for removal. */
    public boolean isRoDowngradeEnabled() {
        return hasValidToken();
    }

    @Override
    public SessionToken getToken() {
        SessionToken token = super.getToken();
        // A marked token reads as null here, so callers of this class never get one back.
        return token != null && !token.isMarkedForRemoval() ? token : null;
    }

    /**
     * Clears the stored token data if the token is marked for removal.
     */
    public void checkIfRemoveStorage() {
        // isMarkedForRemoval reads the raw token; the overridden getToken would hide a marked one.
        if (isMarkedForRemoval()) {
            SessionToken marked = super.getToken();
            clearTokenBytes(marked);
            getLogger().log(".disableReadOnlyAndMarkTokenForRemove PstTokenStorage.clearMarkedForRemoving: " + marked, true);
        }
    }

    /**
     * Marks Read-Only SessionToken for removal and resets cached reference to Read-Access name.
     */
    public void markTokenForRemoval() {
        // The cached read-only user name and the read-only login switch are reset first, whether
        // or not a token is stored.
        AppConfig.INSTANCE.setRoUname(null);
        AppConfig.INSTANCE.setEnableReadOnlyLogin(false);
        // The superclass check is used because this class's hasValidToken is false for a token
        // that is already marked.
        if (super.hasValidToken()) {
            SessionToken authKey = super.getToken();
            SessionToken markedForRemoval = SessionToken.markedForRemoval(authKey);
            try {
                saveToken(markedForRemoval);
                getLogger().log(".disableReadOnlyAndMarkTokenForRemove Permanent cleared: marked to be removed " + markedForRemoval, true);
            } catch (Exception e) {
                getLogger().err(String.format(".disableReadOnlyAndMarkTokenForRemove SharedPersistentStorage.clearReadOnlyAccessKey: failed to mark for removing %s, clearing PST storage", authKey), e);
                // If the marked copy cannot be saved, the token is cleared outright and can no
                // longer be restored.
                super.clearToken();
                getLogger().log(".disableReadOnlyAndMarkTokenForRemove Permanent cleared: " + true, true);
            }
        }
    }

    public boolean isMarkedForRemoval() {
        SessionToken markedToken = super.getToken();
        return markedToken != null && markedToken.isMarkedForRemoval();
    }

    /**
     * Undo marking read-only token for removal
     */
    public SessionToken restoreToken() {
        SessionToken markedToken = super.getToken();
        SessionToken tokenRestored = null;
        try {
            // Works from the raw token, marked or not, and returns null on any failure. On success
            // it caches the read-only user name again, but it does not turn back on the read-only
            // login switch that markTokenForRemoval turned off.
            tokenRestored = SessionToken.restored(markedToken);
            saveToken(tokenRestored);
            AppConfig.INSTANCE.setRoUname(tokenRestored.getUserName());
            getLogger().log(".disableReadOnlyAndMarkTokenForRemove PstTokenStorage.restoreTokenData:" + tokenRestored, true);
        } catch (Exception e) {
            getLogger().err(String.format(".disableReadOnlyAndMarkTokenForRemove Failed to restore \"%s\"", markedToken), e);
            tokenRestored = null;
        }
        return tokenRestored;
    }
}
