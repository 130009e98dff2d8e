/*
 * Runs authentication for a farm connection on behalf of a FarmAuthListener, which supplies
 * connection parameters and auth state and receives outgoing bytes and outcomes. authenticate
 * chooses between a session-token query and a password query and sends it through the
 * AuthenticationProtocol. Incoming binary data goes to handleMessage, which answers class id 1691
 * with a challenge answer, passes 1693 to ChallengeMessage, and parses everything else through the
 * receiver before calling process with authCallback. authCallback forwards outbound messages and
 * results to the listener, text responses go through handleQuery, and every request to switch or
 * migrate token schemes fails authentication.
 */
package com.connection.auth2;

import java.util.Map;

import com.connection.auth2.AuthenticationProtocol.AuthCallback;
import com.connection.connect.ConnectionParams;

import text.BigNumber;
import text.DelimitedTokenizer;
import text.Log2;
import text.LogMessage;
import text.Logger;
import text.StringUtils;

/**
 * SimpleAuthHandler
 */
public class SimpleAuthHandler extends AuthHandler {

    public interface FarmAuthListener {
        void onAuthenticated();

        void onStarted();

        void onError(LogMessage error);

        MobileAuthParams getMobileAuthParams();

        ConnectionParams getConnectionParams();

        void sendFarmData(byte[] bytes);

        void onAuthFailed(AuthenticationProtocol.AuthenticationErrorCode code);

        void sendAuthMessage(byte[] command);

        AuthState getAuthState();

        void onFinished();
    }

    /**
     * A single receiver serves all messages, so each parsed message object is reused by the next
     * payload of the same class.
     */
    public final AuthenticationMessageReceiver messageReceiver = new AuthenticationMessageReceiver(Log2.getLogger());
    public final FarmAuthListener listener;
    public final Integer farmId;
    /**
     * Set once a text response line arrives; from then on sendAuthQuery still configures the
     * protocol but no longer sends the query.
     */
    public boolean usedPlainLogin;
    public final AuthenticationProtocol protocol;

    public SimpleAuthHandler(FarmAuthListener farmListener, Integer farmId, String domainName) {
        this.listener = farmListener;
        // The listener must already return its ConnectionParams here, because the protocol is
        // built inside the constructor.
        this.protocol = new AuthenticationProtocol(farmListener.getConnectionParams(), domainName, getHandlerConfig());
        this.farmId = farmId;
    }

    /**
     * onTokenChallenge, onCodeChallenge and onSwtkChallenge are empty, so processors handed to
     * them are dropped and those challenges get no reply from this handler.
     */
    public AuthCallback authCallback = new AuthCallback() {

        @Override
        public void onTokenChallenge(AuthProcessor processor) {
        }

        @Override
        public void sendMessage(AuthenticationMessage authMessage) {
            // Null arrives at the end of every process call; it skips sending but still runs the
            // state check below.
            if (authMessage != null) {
                sendRaw(authMessage);
            }
            // report success once the protocol is done
            if (protocol.isAuthenticated() || protocol.isFinished())
            {
                listener.onAuthenticated();
            }
        }

        @Override
        public void onAuthFailed(AuthenticationProtocol.AuthenticationErrorCode errorCode) {
            listener.onAuthFailed(errorCode);
        }

        @Override
        public void onError(String errorText) {
            listener.onError(new LogMessage(errorText, "farm auth:internal error"));
        }

        @Override
        public void onStarted() {
            listener.onStarted();
        }

        @Override
        public void onFinished() {
            listener.onFinished();
        }

        @Override
        public void reportError(String s) {
            Log2.err(s);
        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onCodeChallenge(AuthCallbackBase callbackBase) {

        }

        @Override
        public void onSwtkChallenge(AuthProcessor processor, AuthenticationMessageSWTK.ChallengeInfo v) {

        }

        @Override
        public void onResult(AuthResult r) {

        }
    };

    /**
     * Serialisation or send failures are only logged.
     */
    private void sendRaw(AuthenticationMessage message) {
        try {
            byte[] data = message.toByteArray();
            listener.sendAuthMessage(data);
        } catch (Exception e) {
            Log2.err("Failed to send XYZ message - " + e);
        }
    }

    private void sendChallengeAnswer(ChallengeData challenge) {
        try {
            // The first 16 bytes of the challenge's master-key hash are XORed with the first 16
            // bytes of the password digest. The digest of that result is the key passed to
            // ChallengeAnswerCipher. Either array shorter than 16 bytes throws, and that is
            // reported through onException.
            byte[] masterKeySha1WithSalt = challenge.getMasterKeyHash();
            CipherHelper cryptoUtils = CipherHelper.getInstance();
            byte[] sha1 = cryptoUtils.digest(listener.getConnectionParams().getPassword().getBytes());
            byte[] saltedMasterKey = new byte[16];
            for (int i=0; i<saltedMasterKey.length; ++i) {
                saltedMasterKey[i] = (byte)(masterKeySha1WithSalt[i] ^ sha1[i]);
            }
            byte[] aesKey = cryptoUtils.digest(saltedMasterKey);
            ChallengeAnswerCipher answer = new ChallengeAnswerCipher(aesKey, challenge.getChallenge());
            // The answer goes out with class id 1692, and success is reported as soon as it is
            // sent.
            ChallengeAnswerMessage msg = new ChallengeAnswerMessage(1692, answer.getAnswer());
            byte[] data = msg.toByteArray();
            listener.sendFarmData(data);
            listener.onAuthenticated();
        } catch (Exception e) {
            Log2.err("fail to send ChallengeAnswer", e);
            onException("fail to send ChallengeAnswer", e);
        }
    }

    public void handleQuery(String data, Map headers)
    {
        // Expects "type;second;fields...": the first token must be an int, the second is
        // discarded, and the rest go to parseQueryFields. A non-numeric type throws, and that is
        // not caught here.
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(data, ";");

        String msgType = tokenizer.nextToken();
        tokenizer.nextToken();

        int type = Integer.parseInt(msgType);

        processQuery(type, AuthHandler.parseQueryFields(type, tokenizer, headers), null, listener.getMobileAuthParams(), needsRetry(), false);
    }

    public final void handleMessage(byte[] data)
    {
        int msgId = ChallengeAnswerMessage.readClassId(data);

        if(Log2.isDebug())
            Log2.debug("Received MD auth msg classid = " + Integer.toString(msgId));

        // locked and not verified: ignore the message so that authentication is retried
        if(needsRetry())
        {
            // The message is dropped without processing, not queued.
            Log2.warning("Farm authentication protocol not verified! Jamming authentication to retry!");
            return;
        }

        if (msgId == 1691)
        {
            ChallengeData challengeData = new ChallengeData();
            // If decoding fails, the message is ignored without an answer.
            if (challengeData.decode(data.length, data, 0)) {
                sendChallengeAnswer(challengeData);
            }
        }
        else if (msgId == 1693)
        {
            ChallengeMessage challengeMessage = new ChallengeMessage();
            // Decoding here starts at offset 8, while ChallengeData above decodes from offset 0.
            challengeMessage.decode(data.length, data, 8);
            challengeMessage.handle();
        }
        else
        {
            // parseMessage returns null for unknown class ids, which makes process below throw,
            // and that is caught and logged.
            AuthenticationMessage message = messageReceiver.parseMessage(data);

            // Process the command
            try
            {
                message.process(protocol, authCallback);
            } catch (Exception e)
            {
                Log2.err(e);
            }
        }
    }

    public void handleAuthResponse(byte[] data, String line, Map headers) {
        // A text line is handled first, and the binary data is then handled in every case, whether
        // or not a line was present.
        if(!StringUtils.isEmpty(line)) {
            usedPlainLogin = true;
            handleQuery(line, headers);
        }

        handleMessage(data);
    }


    public Integer getFarmId() {
        return farmId;
    }

    public void sendAuthQuery(int authType, int rights, int type, int timeout, XYZSessionToken token, BigNumber challenge) {
        try {
            // All protocol fields are set even when sending is skipped. A null token, as in the
            // password path, clears the protocol's session token.
            protocol.setSessionToken(token);
            protocol.setAuthType(authType);
            protocol.setRights(rights);
            protocol.setTimeout(timeout);
            protocol.setVerificationType(type);
            if(!usedPlainLogin) {
                protocol.sendQuery(authCallback);
            }
        } catch(Exception e) {
            Log2.err("Failed to send AUTH_QUERY - " + e);
        }
    }

    @Override
    public boolean switchToSecureConnect(int authType, AuthContext authContext, BigNumber encInteger) {
        Log2.err("SimpleAuthHandler requested to askedFingerPrintAndStartedXyz!");
        // Fails authentication instead of switching and reports the request as not taken.
        failAuthentication("Simple authentication can not switch to secure connect!");
        return false;
    }

    @Override
    public void migrateToSt(int authType, AuthContext authContext, BigNumber challenge) {
        Log2.err("SimpleAuthHandler requested to migrate to ST!");
        failAuthentication("Simple authentication can not switch to secure connect!");
    }

    @Override
    public void migrateStToPst(int authType, AuthContext authContext, BigNumber challenge) {
        Log2.err("SimpleAuthHandler requested to migrate from ST to PST!");
        failAuthentication("Simple authentication can not switch to secure connect!");
    }

    @Override
    public void onAuthFailed(AuthenticationProtocol.AuthenticationErrorCode errorCode) {
        listener.onAuthFailed(errorCode);
    }

    @Override
    public void onError(LogMessage error) {
        listener.onError(error);
    }

    @Override
    public void onException(String text, Exception e) {
        onError(new LogMessage(text, "farm auth:internal error"));
    }

    @Override
    public Logger getHandlerConfig() {
        return Log2.getLogger();
    }

    public final boolean needsRetry() {
        // True only while the listener reports LOCKED and verification has not passed;
        // handleMessage drops messages in that state.
        return listener.getAuthState() == AuthState.LOCKED && !isVerified();
    }

    @Override
    public void migrateStToTst(int authType, AuthContext authContext, BigNumber challenge) {
        Log2.err("SimpleAuthHandler requested to migrate from ST to TST!");
        failAuthentication("Simple authentication can not switch to secure connect!");
    }

    @Override
    public void authenticate(int authType, BigNumber challenge, AuthContext authContext) {
        XYZSessionToken token = getSessionToken();
        int additionalVerification = authContext.getVerificationType();
        // The token path needs both a non-zero verification type and a stored session token.
        // Otherwise a password query goes out with rights 1, verification 0, timeout 0 and no
        // token.
        if (additionalVerification != 0 && token != null) {
            Log2.log("authenticating to mkt farm with session token", true);
            sendAuthQuery(authType, authContext.getRights(), authContext.getVerificationType(), authContext.getTimeout(), token, null);
        } else {
            Log2.log("authenticating to mkt farm with pwd", true);
            sendAuthQuery(authType, 1, 0, 0, null, null);
        }
    }
}
