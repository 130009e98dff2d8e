/*
 * Carries the state of one token-unlock request until a subclass receives the resulting
 * credentials through handleResult: the loaded tokens, the activity, the PIN and pending-action
 * flags, the user and session ids, and the prompt texts. The id setters store their values through
 * UserCredentials.encryptLogin, and onTokensLoaded decrypts them and packs them with a copy of the
 * obtained tokens. cancel sends UserCredentials.NULL_CREDENTIALS down the same handleResult path
 * instead.
 */
package app.auth.token;

import androidx.fragment.app.FragmentActivity;

import com.connection.auth2.LoadedTokenDataList;

import login.UserCredentials;

/**
 * Handles results from stored tokens resolution and authentication.
 */
public abstract class AccessResultHandler {

    public final LoadedTokenDataList tokens;

    public boolean pinAllowed;

    public boolean hasPendingAction;

    public final FragmentActivity activity;

    /**
     * Both ids are kept in encrypted form when set through setUserId or setSessionId, because
     * onTokensLoaded runs them through decryptLogin.
     */
    public String userId;
    public String sessionId;

    /**
     * Just pass data, don't decrypt.
     */
    public AccessResultHandler(final AccessResultHandler resultHandler) {
        super();
        tokens = resultHandler.getTokens();
        activity = resultHandler.getActivity();
        pinAllowed = resultHandler.pinAllowed;
        hasPendingAction = resultHandler.hasPendingAction;
        // The ids are copied in their stored encrypted form, so nothing is encrypted a second
        // time.
        userId = resultHandler.userId;
        sessionId = resultHandler.sessionId;
    }

    public AccessResultHandler(LoadedTokenDataList tokens, FragmentActivity activity) {
        super();
        // A null list becomes an empty one, so a handler built here returns a non-null list from
        // getTokens.
        this.tokens = tokens == null ? new LoadedTokenDataList() : tokens;
        this.activity = activity;
    }

    public void cancel() {
        handleResult(UserCredentials.NULL_CREDENTIALS);
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public void setUserId(String newUserId) {
        userId = UserCredentials.encryptLogin(newUserId);
    }

    public abstract void handleResult(final UserCredentials newCreds);

    /** The texts of the prompt that unlocks the tokens (its title, message and details); null: the default. */
    public String title;
    public String message;
    public String details;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setSessionId(String newSessionId) {
        sessionId = UserCredentials.encryptLogin(newSessionId);
    }

    public void onTokensLoaded(final LoadedTokenDataList obtainedTokenData) {
        // The credentials get a fresh list built from the obtained one rather than the caller's
        // list itself.
        final LoadedTokenDataList tokens = new LoadedTokenDataList(obtainedTokenData);
        final UserCredentials creds = new UserCredentials(
                UserCredentials.decryptLogin(userId),
                UserCredentials.decryptLogin(sessionId),
                tokens,
                pinAllowed,
                hasPendingAction);
        handleResult(creds);
    }

    public void setPinAllowed(boolean pinAllowed) {
        this.pinAllowed = pinAllowed;
    }

    public LoadedTokenDataList getTokens() {
        return tokens;
    }
}
