package callback;

/**
 * The authentication dialogs' callback as the token controllers hand it on; its members are those
 * of fingerprint.AuthCallback.
 */
public interface AuthCallback extends fingerprint.AuthCallback {
}
