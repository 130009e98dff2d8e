package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.connection.auth2.AuthenticationProtocol.AuthCallback;

import text.BigNumber;
import text.Log2;
import text.Logger;

/**
 * The mobile key (software token) step of a login, class 774. The client picks the second factor
 * (id 1: token type and id); the backend sends a challenge (id 2) with a payload that says what is
 * asked ("selection": the choices "type;id;name|...", else the code the key app answers); the client
 * answers (id 3, the response); the backend reports the result (id 4, PASSED or FAILED).
 * Wire: payload version 1, class id, class version 1, message id, alternate login name, challenge,
 * response, result, token type (int), token id, payload type, payload data.
 */
public class AuthenticationMessageSWTK extends AuthenticationMessage {

    /** What the backend's challenge asks for. */
    public static class Payload {
        public static final String SELECTION = "selection";

        public final String type;
        public final String data;

        public Payload(String type, String data) {
            this.type = type;
            this.data = data;
        }

        public boolean isSelection() {
            return SELECTION.equals(type);
        }

        /** The code is answered through the LorvaVia channel (payload type "lorvavia") rather than the key app. */
        public boolean isLorvaVia() {
            return LORVA_VIA.equals(type);
        }

        public static final String LORVA_VIA = "lorvavia";

        @Override
        public String toString() {
            return type + ":" + data;
        }
    }

    /** The challenge to show the user with what it asks. */
    public static class ChallengeInfo {
        public final String challenge;
        public final Payload payload;

        public ChallengeInfo(String challenge, Payload payload) {
            this.challenge = challenge;
            this.payload = payload;
        }
    }

    public int messageId;
    public String challenge;
    public String response;
    public String result;
    public int tokenType;
    public String tokenId;
    public String payloadType;
    public String payloadData;

    public AuthenticationMessageSWTK(Logger logger) {
        super(logger);
    }

    public AuthenticationMessageSWTK(int messageId, Logger logger) {
        super(logger);
        this.messageId = messageId;
    }

    @Override
    public int getClassId() {
        return 774;
    }

    @Override
    public int getMessageId() {
        return messageId;
    }

    /** A message of this class for the answer. */
    public AuthenticationMessageSWTK create(int messageId) {
        return new AuthenticationMessageSWTK(messageId, getLogger());
    }

    /** A second-factor selection (id 1): a resumed session names the server it belongs to. */
    public boolean requiresServerId() {
        return messageId == 1;
    }

    @Override
    public void process(final AuthenticationProtocol protocol, final AuthCallback callback) {
        if (messageId == 2) {
            Payload payload = new Payload(payloadType, payloadData);
            if (isLoggingEnabled()) {
                getLogger().log("Received SWTK CHALLENGE: " + payload, true);
            }
            if (payload.isSelection()) {
                protocol.setSecondFactorChoices(payloadData);
                protocol.startTokenSelection(callback);
            } else {
                AuthProcessor processor = new AuthProcessor(protocol.getUser(), protocol.getSessionInfo()) {
                    @Override
                    public BigNumber computeKey() {
                        return processTokenCheck(protocol, callback, AuthenticationMessageSWTK.this.getLogger());
                    }

                    @Override
                    public void onError(String code) {
                        AuthenticationMessageSWTK answer = create(3);
                        answer.response = code == null ? "" : code;
                        callback.sendMessage(answer);
                    }
                };
                callback.onSwtkChallenge(processor, new ChallengeInfo(challenge, payload));
            }
        } else if (messageId == 4) {
            if ("PASSED".equals(result)) {
                if (isLoggingEnabled()) {
                    getLogger().log("Passed mobile key authentication.", true);
                }
            } else {
                callback.onAuthFailed(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_MOBILE_AUTH_APP_CODE);
            }
        } else {
            getLogger().err("Received unknown msg id " + messageId);
        }
        callback.sendMessage(null);
    }

    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(2000);
        try {
            writeInt(stream, 1);
            writeInt(stream, getClassId());
            writeInt(stream, 1);
            writeInt(stream, messageId);
            writeString(stream, null);
            writeString(stream, challenge);
            writeString(stream, response);
            writeString(stream, result);
            writeInt(stream, tokenType);
            writeString(stream, tokenId);
            writeString(stream, payloadType);
            writeString(stream, payloadData);
        } catch (Throwable e) {
            getLogger().err(getName() + ".toByteArray: " + Log2.describe(e));
        }
        return stream.toByteArray();
    }

    @Override
    public void parse(byte[] bytes) {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        try {
            readInt(stream);
            readInt(stream);
            readInt(stream);
            messageId = readInt(stream);
            setServerName(readString(stream));
            challenge = readString(stream);
            response = readString(stream);
            result = readString(stream);
            tokenType = readInt(stream);
            tokenId = readString(stream);
            payloadType = readString(stream);
            payloadData = readString(stream);
        } catch (Exception e) {
            getLogger().err(e);
        }
    }

    @Override
    public void reset() {
        messageId = 0;
        setServerName(null);
        challenge = null;
        response = null;
        result = null;
        tokenType = 0;
        tokenId = null;
        payloadType = null;
        payloadData = null;
    }

    @Override
    public String toString() {
        return toLogString();
    }
}
