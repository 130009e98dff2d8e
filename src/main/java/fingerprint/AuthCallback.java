package fingerprint;

/**
 * Receives the result of a PIN or fingerprint authentication dialog. callUid identifies the call
 * the results belong to.
 */
public interface AuthCallback {

    long callUid();

    void authFailed(String uniqueId, long callUid, boolean errorDiag);

    void authFailed(int reason, String errorMsg, long callUid, boolean errorDiag);

    void authSucceedWithFingerprint(long callUid);

    void authSucceedWithPin(long callUid);
}
