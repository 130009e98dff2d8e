/*
 * Runs the client side of a password-based key exchange over numbered messages, and serializes
 * each message. process answers id 2 (session id and client secret) with id 3, which carries the
 * client public value. It answers id 4 (server secret and random) with id 5, which carries a
 * proof, and it acts on the result string of id 6. Each step stores values on the
 * AuthenticationProtocol for later steps to read back, so the protocol's modulus, generator, user
 * name and password must already be set, and id 2 must be handled before id 4. The static helpers
 * define the wire form: big-endian ints and ASCII strings padded to four bytes.
 */
package com.connection.auth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import com.connection.auth2.AuthenticationProtocol.AuthCallback;

import text.BigNumber;
import text.Log2;
import text.Logger;
import core.StringUtils;
import utils.MacAddressProvider;

public class XYZAuthMessage extends AuthenticationMessage {
	
    /**
     * Shared by all instances; when set, handleAuthResult treats a "PASSED" result as "NEEDSSL".
     */
    public static boolean forceSsl = false;

    public static boolean toggleForceSsl() {
        forceSsl = !forceSsl;

        return forceSsl;
    }
	
	/**
	 * len must not exceed the length of either array; bytes past len are ignored.
	 */
	public static byte[] xorBytes( byte[] b1, byte[] b2, int len )
	{
		final byte[] result = new byte[len];
		for (int i=0; i<len; i++) {
			result[i] = (byte) (b1[i]^b2[i]);
		}
		return result;
	}


	
	/**
	 * Big-endian: {0,0,1,2} gives 258. The array needs at least four bytes.
	 */
	public static int bytesToInt(byte[] bytes) 
	{
	    return ((bytes[0] & 0xFF) << 24) 
	         | ((bytes[1] & 0xFF) << 16) 
	         | ((bytes[2] & 0xFF) << 8) 
	         | ((bytes[3] & 0xFF) << 0);
	}
	
	/**
	 * Inverse of bytesToInt: 258 gives {0,0,1,2}.
	 */
	public static byte[] intToBytes(int i) {
	    return new byte[] {
                (byte) ((i >> 24) & 0xff),
                (byte) ((i >> 16) & 0xff),
                (byte) ((i >> 8) & 0xff),
                (byte) (i & 0xff) };
	}
	
	

	/**
	 * Reads up to four bytes; any byte not delivered stays zero in the buffer before decoding.
	 */
	public static int readInt(InputStream result) throws IOException {
		byte[] buffer = new byte[4];
		result.read(buffer, 0, 4);
		int intValue = bytesToInt(buffer);
		return intValue;
	}

	public static void writeInt(OutputStream result, int intVal) throws IOException {
		result.write(intToBytes(intVal));
	}


	/**
	 * Reads a four-byte length, that many ASCII bytes, then skips padding to the next multiple of
	 * four. Length 5 consumes 4+5+3 bytes, and length 8 consumes 4+8. A negative length raises
	 * IOException.
	 */
	public static String readString(InputStream result) throws IOException {
		byte[] buffer = new byte[4];
		result.read(buffer, 0, 4);
		int stringLength = bytesToInt(buffer);
		if (stringLength < 0)
			throw new IOException("Invalid string length: " + stringLength);
		String value = new String(readBytes(result, stringLength), "US-ASCII");
		int padLenght = stringLength % 4;
		if (padLenght > 0) {
			buffer = new byte[4 - padLenght];
			result.read(buffer, 0, 4 - padLenght);
		}
		return value;
	}


	/**
	 * Reads in chunks of at most 8192 bytes and stops early at end of stream, so the result can be
	 * shorter than length. Length 0 skips the loop and returns an empty array.
	 */
	private static byte[] readBytes(InputStream in, int length) throws IOException {
		final int chunkSize = Math.min(length, 8192);
		final ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		final byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				break;
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Null is written as an empty string, which is four zero bytes with no padding, so a reader
	 * gets "" back and not null. Padding bytes are zero.
	 */
	public static void writeString(OutputStream result, String value) throws IOException {
		if (value == null)
			value = "";
		byte[] memberArray = value.getBytes("US-ASCII");
		result.write(intToBytes(memberArray.length));
		result.write(memberArray);
		int padLenght = memberArray.length % 4;
		if (padLenght > 0) {
			byte[] pad = new byte[4 - padLenght];
			result.write(pad, 0, pad.length);
		}
	}

	/**
	 * Both strings are encoded as ASCII before digestCombined joins them with a colon.
	 */
	public static byte[] hashWithSeparator( byte[] data, String a, String b )
			throws UnsupportedEncodingException {
		final byte [] a1 = a.getBytes("US-ASCII");
		final byte [] b1 = b.getBytes("US-ASCII");
		return digestCombined(data, a1, b1);
	}

	
	/**
	 * Feeds a, a colon and b into the builder and takes a first digest. It then feeds data
	 * followed by that first digest and returns the second digest.
	 */
	public static byte[] digestCombined( byte [] data, byte [] a, byte [] b )
	{
        final ByteStringBuilder sb = ByteStringBuilder.create();
        sb.update( a );
        sb.update((byte) ':' );
        sb.update(b);
        final byte[] intermediate = sb.digest();
        sb.update(data);
        sb.update(intermediate);
        final byte[] hash = sb.digest();
		return hash;
	}
	
	/**
	 * Text fields of the wire form; which ones carry values depends on msgId, as toMsgString
	 * shows.
	 */
	public String sessionId;
	public String clientSecret;
	public String challenge;
	public String serverSecret;
	public String response;
	public String serverRandom;
	public String clientProof;
	public String clientIdentity;
	public String authResult;
	public int msgId;

	public XYZAuthMessage(Logger log) {
		super(log);
		msgId = 0;
	}

	public XYZAuthMessage(int msgId, Logger log) {
		super(log);
		this.msgId = msgId;
	}

	@Override
	public int getVersionCode() {
		return 777;
	}

	/**
	 * 0 for msgId 0, otherwise ten times (msgId + 3): id 5 gives 80.
	 */
	@Override
	public int getSizeHint() {
		return 10 * ((getMsgId() == 0) ? 0 : (getMsgId() + 3));
	}

	@Override
	public int getMsgId() {
		return msgId;
	}

	@Override
	public void process(
			final AuthenticationProtocol authProtocol, final AuthCallback ah) throws UnsupportedEncodingException {
		final int msgId = getMsgId();
		// Stays null for unknown ids, and send is still called with it.
		AuthenticationMessage toSend = null;
		if (msgId == 2) {
			toSend = createChallengeResponse( authProtocol );
		} else if (msgId == 4) {
			toSend = createClientProof( authProtocol );
		} else if (msgId == 6) {
			toSend = handleAuthResult( authProtocol, ah, toSend );
		} else {
			Log2.err("Received unknown msg id " + msgId);
		}
		ah.send(toSend);
	}

	public final AuthenticationMessage handleAuthResult(
			final AuthenticationProtocol authProtocol, final AuthCallback ah,
			AuthenticationMessage toSend) {
		{
		    String authResult = getAuthResult();
		    if( isLoggingEnabled() )
		    	Log2.log( "Received AUTH_RESULT: " + authResult, true );
		    
		    // With forceSsl on, a passed result takes the NEEDSSL branch below instead.
		    if( forceSsl && StringUtils.areEqual( "PASSED",  authResult ) ) {
		        authResult = "NEEDSSL";
		    }
		    
		    if( StringUtils.areEqual( "PASSED",  authResult ) ) {
		        if( isLoggingEnabled() )
		        	Log2.log( "Passed pwd authentication.", true );

		        
		        // Finishes the protocol when the last sub-state is 5, or when it is 6 or more with
		        // no token selections. With selections and a sub-state of 6 or more, the protocol
		        // stays open for them.
		        final int iLastSubState = authProtocol.getLastSubState();
		        if (iLastSubState == 5 || (iLastSubState >= 6 && authProtocol.getTokenSelectionCount() == 0 )) {
		            authProtocol.setFinished(true);
		        }
		        
		        // determine if we have to go through the token selection process
		        if (authProtocol.getTokenSelectionCount() == 0) {
		            authProtocol.setAuthenticated(true);
		            toSend = null;
		        } else {
		        	authProtocol.startTokenSelection(ah);
		        }
		    } else if( StringUtils.areEqual( "NEEDSSL",  authResult ) ) {
		        if( isLoggingEnabled() )
		        	Log2.log( "Pwd authentication not passed. result=" + authResult, true );
		        
		        authProtocol.setFinished(true);
		        ah.onSslRequired();
		    } else {
		        if( isLoggingEnabled() )
		        	Log2.log( "Pwd authentication not passed. result=" + authResult, true );
		        
		        authProtocol.setFinished(true);
		        ah.onAuthFailed();
		    }
		}
		return toSend;
	}

	/**
	 * Handles id 4 and needs the client random and client public value set by
	 * createChallengeResponse. The server values are parsed as hex and stored on the protocol
	 * first, because every later step reads them back from there.
	 */
	public final AuthenticationMessage createClientProof(
			final AuthenticationProtocol authProtocol)
			throws UnsupportedEncodingException {
		if ( isLoggingEnabled() )
			Log2.log("Received SERVER_PARAMS");

		final String serverRandomHex = getServerRandom();
		final String serverSecretHex = getServerSecret();

		final XYZAuthMessage toSend;
		
		final BigNumber serverRandomNumber = new BigNumber(serverRandomHex, 16);
		final BigNumber serverSecretNumber = new BigNumber(serverSecretHex, 16);
		
		authProtocol.setServerRandom(serverRandomNumber);
		authProtocol.setServerSecret(serverSecretNumber);

        final ByteStringBuilder bbb = ByteStringBuilder.create();

        // K is the digest of the server secret bytes followed by the digest of user name, colon
        // and password.
        byte [] bKey = XYZAuthMessage.hashWithSeparator
                (AuthCryptoUtils.stripLeadingZero(authProtocol.getServerSecret().toByteArray()), authProtocol.getUserName(), authProtocol.getPassword());

        final BigNumber K = new BigNumber(1, bKey);
        
        // X is the digest of the client public value followed by the server random.
        bbb.update(AuthCryptoUtils.stripLeadingZero(authProtocol.getClientPublic().toByteArray()));
        bbb.update(AuthCryptoUtils.stripLeadingZero(authProtocol.getServerRandom().toByteArray()));
        
        final byte[] x = bbb.digest();

        final BigNumber X = new BigNumber(1,
                x
        );
        final BigNumber three = new BigNumber("3");
        final BigNumber bigTmp = authProtocol.getGenerator().modPow(K, authProtocol.getModulus());
        // Shared value: (serverRandom - 3 * generator^K mod modulus) raised to (clientRandom + X *
        // K), mod modulus.
        final BigNumber K_user_orig = authProtocol.getServerRandom().subtract(three.multiply(bigTmp)).modPow(authProtocol.getClientRandom().add(X.multiply( K )), authProtocol.getModulus());

        // The digest of the shared value becomes the session token stored on the protocol.
        bbb.update(AuthCryptoUtils.stripLeadingZero(K_user_orig.toByteArray()));
        final byte[] xy = bbb.digest();
        final BigNumber and = new BigNumber(1,
        		xy
        );

        if (AuthenticationHandler.isOverrideActive() && MacAddressProvider.getInstance().isSecure())
        	Log2.log("K orig=" + XYZSessionToken.maskToken(and) );
        
        XYZSessionToken token = new XYZSessionToken( and );
        authProtocol.setSessionToken( token );

        
        final byte[] pt = authProtocol.getUserName().getBytes("US-ASCII");

        // Single-argument digests of the user name, the modulus and the generator; the last two
        // are XORed byte by byte over the length of the modulus digest.
        final byte[] hashedUserId = bbb.digest( pt );
        byte[] b2 = bbb.digest( AuthCryptoUtils.stripLeadingZero(authProtocol.getModulus().toByteArray()) );
        byte[] b3 = bbb.digest( AuthCryptoUtils.stripLeadingZero(authProtocol.getGenerator().toByteArray()) );
        byte[] hashedClientSecret = xorBytes( b2, b3, b2.length );

        // The proof is the digest, in this order, of the XORed value, the user digest, server
        // secret, client public, server random and the session value; any change of order changes
        // the proof.
        bbb.update(hashedClientSecret);
        bbb.update(hashedUserId);

        bbb.update(AuthCryptoUtils.stripLeadingZero(authProtocol.getServerSecret().toByteArray()));
        bbb.update(AuthCryptoUtils.stripLeadingZero(authProtocol.getClientPublic().toByteArray()));
        bbb.update(AuthCryptoUtils.stripLeadingZero(authProtocol.getServerRandom().toByteArray()));
        bbb.update(AuthCryptoUtils.stripLeadingZero(and.toByteArray()));

        final byte[] ppk = bbb.digest();

        final BigNumber proof = new BigNumber(1, ppk );

        
        // Reply id 5 carries the proof as hex.
        toSend = new XYZAuthMessage(5, getLogger());
		toSend.setClientProof(proof.toString(16));

		if (AuthenticationHandler.isOverrideActive())
			Log2.log(" AuthenticationMessageXYZ: " + toSend, true);
		return toSend;
	}
	
    /**
     * Handles id 2. It stores the session id and client secret parsed as hex, then picks the
     * client random and its public value, which createClientProof needs later.
     */
    public final AuthenticationMessage createChallengeResponse
    	( final AuthenticationProtocol authProtocol )
    {
		final AuthenticationMessage toSend;
		final String sessionIdHex = getSessionId();
		final String clientSecretHex = getClientSecret();

		final BigNumber sessionId = new BigNumber( sessionIdHex, 16 );
        authProtocol.setSessionId( sessionId );

        final BigNumber clientSecret = new BigNumber( clientSecretHex, 16 );
        authProtocol.setClientSecret( clientSecret );

        
        // The random value's bit size is the modulus byte length times eight, so a 256-byte
        // modulus gives 2048 bits. The value is drawn from AuthCryptoUtils.random.
        final BigNumber a = new BigNumber( AuthCryptoUtils.stripLeadingZero(authProtocol.getModulus().toByteArray()).length * 8, AuthCryptoUtils.random );
        authProtocol.setClientRandom( a );

        // Client public value is generator^clientRandom mod modulus, sent back as hex in id 3.
        final BigNumber gToA = authProtocol.getGenerator().modPow(authProtocol.getClientRandom(), authProtocol.getModulus());
        authProtocol.setClientPublic( gToA );

        final XYZAuthMessage tmp = new XYZAuthMessage(3, getLogger());
        tmp.setResponse( authProtocol.getClientPublic().toString(16) );

		toSend = tmp;

		if (AuthenticationHandler.isOverrideActive())
			Log2.log(" AuthenticationMessageXYZ: " + toSend, true);
		return toSend;
	}

	/**
	 * Wire layout: four ints (the fourth is msgId), an empty alternate login name, then the nine
	 * string fields in a fixed order that fromByteArray mirrors. On an exception, the bytes
	 * written so far are returned.
	 */
	@Override
	public byte[] toByteArray() {
		final ByteArrayOutputStream result = new ByteArrayOutputStream(8000);
		try {
			writeInt(result, 1);
			writeInt(result, 777); // version code
			writeInt(result, 1);
			writeInt(result, getMsgId()); // MsgID
			writeString(result, ""); // altLoginName
			writeString(result, sessionId);
			writeString(result, clientSecret);
			writeString(result, challenge);
			writeString(result, serverSecret);
			writeString(result, response);
			writeString(result, serverRandom);
			writeString(result, clientProof);
			writeString(result, clientIdentity);
			writeString(result, authResult);
		} catch (Throwable e) {
			Log2.err("AuthenticationMessageXYZ.toByteArray: " + Log2.describe(e));
		}
		return result.toByteArray();
	}

	/**
	 * Reads fields in the order toByteArray writes them. On an exception, fields read before it
	 * keep their new values and the rest keep their old ones.
	 */
	public void fromByteArray(byte[] byteArray) {
		final ByteArrayInputStream result = new ByteArrayInputStream(
				byteArray);
		try {
			readInt(result);
			readInt(result); // version code
			readInt(result);
			msgId = readInt(result); // MsgID
			String alternateLoginName = readString(result);
			setAlternateLoginName(alternateLoginName);

			sessionId = readString(result);
			clientSecret = readString(result);
			challenge = readString(result);
			serverSecret = readString(result);
			response = readString(result);
			serverRandom = readString(result);
			clientProof = readString(result);
			clientIdentity = readString(result);
			authResult = readString(result);

			getMsgId();

		} catch (Exception e) {
			Log2.err("AuthenticationMessageXYZ.fromByteArray: "
					+ Log2.describe(e), e);
		}

	}

	/**
	 * Text form is "0001|id|" followed by the fields of that id, each ended by "|": id 3 with
	 * response "ab" gives "0001|3||ab|". Ids outside 1 to 6 show only the prefix.
	 */
	@Override
	public String toMsgString() {
		StringBuffer result = new StringBuffer();
		result.append("0001");
		result.append("|");
		try {
			result.append(Integer.toString(getMsgId()));
			result.append("|");
			if (getMsgId() == 1) {
				result.append("|"); // AltloginName
			} else if (getMsgId() == 2) {
				result.append("|"); // AltloginName
				result.append(sessionId);
				result.append("|");
				result.append(clientSecret);
				result.append("|");
				result.append(challenge);
				result.append("|");
			} else if (getMsgId() == 3) {
				result.append("|"); // AltloginName
				result.append(response);
				result.append("|");
			} else if (getMsgId() == 4) {
				result.append("|"); // AltloginName
				result.append(serverSecret);
				result.append("|");
				result.append(serverRandom);
				result.append("|");
			} else if (getMsgId() == 5) {
				result.append("|"); // AltloginName
				result.append(clientProof);
				result.append("|");
			} else if (getMsgId() == 6) {
				result.append("|"); // AltloginName
				result.append(clientIdentity);
				result.append("|");
				result.append(authResult);
				result.append("|");
			}

		} catch (Exception e) {
			Log2.err("AuthenticationMessageXYZ.toMsgString: "
					+ Log2.describe(e), e);
		}

		return result.toString();
	}

	@Override
	public String toString() {
		return toMsgString();
	}

	/**
	 * Nulls every field and sets msgId to 0 so that fromByteArray can refill the instance.
	 */
	public void reset() {
		msgId = 0;
		setAlternateLoginName(null);
		sessionId = null;
		clientSecret = null;
		challenge = null;
		serverSecret = null;
		response = null;
		serverRandom = null;
		clientProof = null;
		clientIdentity = null;
		authResult = null;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * True only for the client proof message, id 5.
	 */
	public boolean isAuthDone() {
		return msgId == 5;
	}

	public void setClientProof(String clientProof) {
		this.clientProof = clientProof;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getAuthResult() {
		return authResult;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getServerSecret() {
		return serverSecret;
	}

	public String getServerRandom() {
		return serverRandom;
	}

}
