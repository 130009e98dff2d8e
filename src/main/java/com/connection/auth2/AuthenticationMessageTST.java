/*
 * Answers the TST step of a login inside the shared exchange: parse fills the fields from the
 * wire, process reads them with the protocol's session token and replies through the callback, and
 * toByteArray writes them back in the same order. On a challenge (id 2) the answer is a new id 3
 * message whose response is hashed from the challenge and the token number. On a result (id 4)
 * anything but PASSED drops the session token and reports failure.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.connection.auth2.AuthenticationProtocol.AuthCallback;

import text.BigNumber;
import text.Log2;
import text.Logger;

/**
 * The TST (trusted device token) step of a login, class 773: the backend sends a challenge (id 2,
 * hex); the client answers (id 3) with the hex SHA-1 of the challenge's bytes followed by the TST
 * token's number; the backend reports the result (id 4, PASSED or FAILED).
 * Wire: payload version 1, class id, class version 1, message id, alternate login name, challenge,
 * response, result.
 */
public class AuthenticationMessageTST extends AuthenticationMessage {
    public int messageId;
    public String challenge;
    public String response;
    public String result;

    public AuthenticationMessageTST(Logger logger) {
        super(logger);
    }

    public AuthenticationMessageTST(int messageId, Logger logger) {
        super(logger);
        this.messageId = messageId;
    }

    @Override
    public int getClassId() {
        return 773;
    }

    @Override
    public int getMessageId() {
        return messageId;
    }

    @Override
    public void process(AuthenticationProtocol protocol, AuthCallback callback) {
        AuthenticationMessage send = null;
        if (messageId == 2) {
            XYZSessionToken token = protocol.getSessionToken();
            // Without a TST session token the protocol is marked finished and the step fails; send
            // stays null, so no answer goes out.
            if (token == null || !token.getType().isTstToken()) {
                protocol.setFinished(true);
                callback.onAuthFailed(AuthenticationProtocol.AuthenticationErrorCode.TST_LOGIN_FAILED);
            } else {
                ByteStringBuilder hash = ByteStringBuilder.create();
                // The challenge is hashed before the token number; swapping the two updates gives
                // a different digest.
                hash.update(AuthCryptoUtils.stripLeadingZero(new BigNumber(challenge, 16).toByteArray()));
                hash.update(AuthCryptoUtils.stripLeadingZero(token.getTokenNumber().toByteArray()));
                AuthenticationMessageTST answer = new AuthenticationMessageTST(3, getLogger());
                // The positive sign makes the 20 digest bytes read as a non-negative number
                // whatever their first bit.
                answer.response = new BigNumber(1, hash.digest()).toString(16);
                send = answer;
            }
        } else if (messageId == 4) {
            // Any other result, null included, clears the session token, so a later start sends
            // the XYZ hello instead of an ST hello.
            if (!"PASSED".equals(result)) {
                protocol.setSessionToken(null);
                callback.onAuthFailed(AuthenticationProtocol.AuthenticationErrorCode.TST_LOGIN_FAILED);
            }
        } else {
            getLogger().err("Received unknown msg id " + messageId);
        }
        // Runs for every id; null goes through when nothing is answered, as on id 4 or an unknown
        // id.
        callback.sendMessage(send);
    }

    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(2000);
        try {
            writeInt(stream, 1);
            writeInt(stream, getClassId());
            writeInt(stream, 1);
            writeInt(stream, messageId);
            // The alternate login name slot is always written empty here; parse reads it into the
            // server name.
            writeString(stream, null);
            writeString(stream, challenge);
            writeString(stream, response);
            writeString(stream, result);
        } catch (Throwable e) {
            // A failure is only logged, and the bytes written so far are still returned.
            getLogger().err("AuthenticationMessageTST.toByteArray: " + Log2.describe(e));
        }
        return stream.toByteArray();
    }

    @Override
    public void parse(byte[] bytes) {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        try {
            // Payload version, class id and class version are read to skip them and are not
            // checked.
            readInt(stream);
            readInt(stream);
            readInt(stream);
            messageId = readInt(stream);
            setServerName(readString(stream));
            challenge = readString(stream);
            response = readString(stream);
            result = readString(stream);
        } catch (Exception e) {
            // A short payload leaves the later fields with their old values, since parse does not
            // clear them first; reset does.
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
    }

    @Override
    public String toString() {
        return toLogString();
    }
}
