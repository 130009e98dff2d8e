/*
 * Holds one session-phase authentication message, made of a message id and a token string, and
 * turns it to and from bytes. process acts on a received id 3 or 5 by marking the protocol
 * finished and, when the token is "PASSED", authenticated. It then hands null to the callback's
 * send.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.connection.auth2.AuthenticationProtocol.AuthCallback;

import text.Log2;
import text.Logger;

public class AuthSessionMessage extends AuthenticationMessage {
	public String token;
	public int msgId;
	
	public AuthSessionMessage(Logger log){
		super(log);
		msgId = 0;
	}
	
	public AuthSessionMessage(int msgId, Logger log) {
		super(log);
		this.msgId = msgId;
	}
	
	@Override
	public int getVersionCode() {
		return 771;
	}
	
	@Override
	public int getMsgId() {
		return msgId;
	}

	@Override
	public void process(
			AuthenticationProtocol authProtocol, AuthCallback ah) {
		final int msgId = getMsgId();

		// Id 3 always sets authenticated from the token test, so any token other than "PASSED"
		// leaves the protocol finished but not authenticated.
		if (msgId == 3) {
			authProtocol.setFinished(true);
			boolean isOK = "PASSED".equals(getToken());
			if(isLoggingEnabled())
				getLogger().log("Received Finish. Finished authentication. authenticated=" + isOK, true);
			authProtocol.setAuthenticated(isOK);
		} else if(msgId == 5) {
			authProtocol.setFinished(true);
			if ("PASSED".equals(getToken())) {
				getLogger().log("Received Finish by IB Key(sDSA)-via-SMS. Finished authentication.");
				authProtocol.setAuthenticated(true);
				ah.onFinishedBySms();
			}
		} else {
			getLogger().err("Received unknown msg id " + msgId);
		}
		
		// Reached for every id, unknown ones included, so the callback is always told there is no
		// reply.
		ah.send(null);
	}

	@Override
	public byte[] toByteArray() {
		final ByteArrayOutputStream result = new ByteArrayOutputStream(2000);
		try {
			writeInt(result, 1);
			writeInt(result, 771); // version code
			writeInt(result, 1);
			writeInt(result, msgId); // MsgID
			// The alternate login name is always written as null here, whatever
			// setAlternateLoginName was given.
			writeString(result, null); // altLoginName
			writeString(result, token);
		} catch (Throwable e) {
			getLogger().err("AuthenticationMessageSession.toByteArray: " + Log2.describe(e));
		}
		return result.toByteArray();
	}

	@Override
	public String toString() {
		return toMsgString();
	}

	public void reset() {
		msgId = 0;
		setAlternateLoginName(null);
		token = null;
	}

	public void fromByteArray(byte[] byteArray) {
		final ByteArrayInputStream result = new ByteArrayInputStream(
				byteArray);
		try {
			// The first three ints are read only to move past them; the fourth becomes msgId.
			readInt(result);
			readInt(result); // version code
			readInt(result);
			msgId = readInt(result); // MsgID
			String alternateLoginName = readString(result);
			setAlternateLoginName(alternateLoginName);

			token = readString(result);

		} catch (Exception e) {
			getLogger().err(e);
		}

	}

	public String getToken() {
		return token;
	}
		
}
