package com.connection.auth2;

import com.connection.connect.OutgoingMessage;
import com.connection.connect.RawBytesMessage;

import app.tagging.FieldTags;
import messages.BaseRequest;
import text.ByteEncoder;
import text.LogMessage;

/**
 * The parameters of a login's authentication: what the backend's protocol parameters asked
 * (token kind, TST and publish options), the session it may resume, and how the auth messages
 * travel (plain framed bytes, or encoded inside an "XA" message).
 */
public class MobileAuthParams {

    /** How auth bytes travel. KSMAG-encoded ones lose their 4-byte header and total length. */
    public enum XYZAuthMessageType {
        PLAIN_BYTES,
        KSMAG_ENCODED;

        public boolean missingHeaderAndTotalMsgLength() {
            return this == KSMAG_ENCODED;
        }
    }

    /** Bits of the protocol options (ConnectParams.getOptions()). */
    static final long OPTION_TST_ALLOWED = 1L;
    static final long OPTION_TST_ENABLED = 2L;
    static final long OPTION_PIN_REQUIRED = 4L;
    static final long OPTION_PUBLISH_ST = 8L;
    static final long OPTION_REGENERATE_PST = 16L;

    private long options;
    private long tokenMask;
    private AuthMode authMode = AuthMode.PASSWORD;
    private boolean plainBytes = true;
    private boolean publishRequested;
    private AuthState authState = AuthState.NONE;
    private LogMessage error;
    private String serverId;
    private String dynamicServerId;
    private String resumeToken;
    private String initValue;
    private String sequenceId;
    private byte[] authToken;
    private String sentTokenHashes;

    /** Takes what the backend's protocol parameters ask of this login. */
    public void update(ConnectParams params) {
        if (params == null) {
            return;
        }
        options = params.getOptions();
        tokenMask = params.getXyzMaskId();
        plainBytes = params.getMode() == 0;
        publishRequested = (options & OPTION_PUBLISH_ST) != 0;
        XYZSessionTokenType wanted = XYZSessionTokenType.byXyzMaskId(tokenMask);
        authMode = wanted != null && wanted.isTstToken() ? AuthMode.TST : AuthMode.PASSWORD;
    }

    /** The backend asked for another login than the client made: a soft token is to be published. */
    public void refresh() {
        publishRequested = true;
    }

    public boolean usesPlainBytes() {
        return plainBytes;
    }

    /** The message that carries auth bytes of the given type to the backend. */
    public OutgoingMessage createMessage(byte[] bytes, XYZAuthMessageType type) {
        if (type == XYZAuthMessageType.PLAIN_BYTES) {
            return new RawBytesMessage(bytes);
        }
        BaseRequest request = new BaseRequest("XA");
        request.add(FieldTags.AUTH_DATA.create(ByteEncoder.encode(bytes)));
        return request;
    }

    public long getTokenMask() {
        return tokenMask;
    }

    public AuthMode getAuthMode() {
        return authMode;
    }

    public boolean isTstAllowed() {
        return (options & OPTION_TST_ALLOWED) != 0;
    }

    public boolean isTstEnabled() {
        return (options & OPTION_TST_ENABLED) != 0;
    }

    public boolean isPinRequired() {
        return (options & OPTION_PIN_REQUIRED) != 0;
    }

    public boolean isPublishRequested() {
        return publishRequested;
    }

    public boolean shouldRegeneratePst() {
        return (options & OPTION_REGENERATE_PST) != 0;
    }

    public AuthState getAuthState() {
        return authState;
    }

    public LogMessage getLogMessage() {
        return error;
    }

    /** What the backend answered this login: the code of its auth state, and whether its error is a wrong password. */
    public AuthHandler.AuthResult getAuthResult() {
        return new AuthHandler.AuthResult(authState.getCode(),
                error != null && error.getCode() == control.LoginFailureReason.invalidCredentials.getCode());
    }

    public void setError(LogMessage error) {
        this.error = error;
    }

    public String getServerId() {
        return serverId;
    }

    public boolean hasDynamicParams() {
        return dynamicServerId != null;
    }

    public String getDynamicServerId() {
        return dynamicServerId;
    }

    public String getResumeToken() {
        return resumeToken;
    }

    public boolean hasInitValue() {
        return initValue != null;
    }

    public String getInitValue() {
        return initValue;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    /** A resume logs in again with the stored session token instead of the credentials. */
    public boolean isResume() {
        return authToken != null;
    }

    public byte[] getAuthToken() {
        return authToken;
    }

    public String getSentTokenHashes() {
        return sentTokenHashes;
    }

    private TwoFactorParams.AuthInfo authInfo;

    /** The second factor this login passed with and the ones the backend offered; null before one was chosen. */
    public TwoFactorParams.AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(TwoFactorParams.AuthInfo info) {
        authInfo = info;
    }

    /** The short token hashes that the login message of this login carried (LoginMessage.create). */
    public void setSentTokenHashes(String hashes) {
        sentTokenHashes = hashes;
    }

    @Override
    public String toString() {
        return "MobileAuthParams[mode=" + authMode + ",mask=" + tokenMask + ",options=" + options
                + ",publish=" + publishRequested + ",state=" + authState + "]";
    }
}
