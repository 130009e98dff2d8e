package com.connection.auth2;

import text.BigNumber;
import text.Log2;

/**
 * Derives the shared key for session encryption.
 *
 * The key is the digest of the digest of the client and server random values
 * followed by the client shared secret. If the derivation fails, the key is <null>.
 **/
public class SharedSecretHolder {
	
	// cache final encode/decode key for later use
	public final BigNumber key;
	   
	/**
	 * If deriveKey throws, the exception is logged and key stays null, so getKey callers must
	 * handle a null key.
	 */
	public SharedSecretHolder(
		BigNumber clientSharedSecret,
		long clientRandom, long serverRandom
	) {
		BigNumber key = null;
		try {
			key = deriveKey(clientSharedSecret, clientRandom, serverRandom);
		}
		catch (Exception e) {
			Log2.err(e);
		}
		this.key = key;
	}	
	
	/**
	 * Gets the cached key for session encryption.
	 * The key calculation happens in the constructor; the result is <null>
	 * if it failed.
	 **/
	public BigNumber getKey() {
		return key;
	}
	
	/**
	 * The first digest covers the client random then the server random, each as minimal big-endian
	 * bytes. The second covers that result then the shared secret. Any change to this order or to
	 * the zero stripping changes the key.
	 */
	public static BigNumber deriveKey(
			BigNumber clientShared,
			long clientRandom, long serverRandom
		) {
			ByteStringBuilder bb = ByteStringBuilder.create();
			BigNumber A = BigNumber.valueOf(clientRandom);
			BigNumber B = BigNumber.valueOf(serverRandom);
			bb.update(AuthCryptoUtils.stripLeadingZero(A.toByteArray()));
			bb.update(AuthCryptoUtils.stripLeadingZero(B.toByteArray()));
			// Signum 1 keeps the digest non-negative even when its top bit is set.
			BigNumber gen = new BigNumber(1, bb.digest());
			bb = ByteStringBuilder.create();
			bb.update(AuthCryptoUtils.stripLeadingZero(gen.toByteArray()));
			bb.update(AuthCryptoUtils.stripLeadingZero(clientShared.toByteArray()));
			BigNumber key = new BigNumber(1, bb.digest());
			return key;
		}

}
