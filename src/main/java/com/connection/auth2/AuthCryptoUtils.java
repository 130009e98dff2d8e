package com.connection.auth2;

import java.security.SecureRandom;
import java.util.Random;

import text.BigNumber;
import text.Log2;
import core.StringUtils;

public abstract class AuthCryptoUtils {

    /**
     * One SecureRandom shared by every caller, used for client random exponents.
     */
    public final static Random random = new SecureRandom();

	/**
	 * Encodes data with the session coding, using the key with its
	 * leading zero bytes removed.
	 *
	 * @param message the message to be encoded.
	 * @param key the encryption key to be used
	 * @return encoded message as a BigNumber
	 */
	public static BigNumber encodeForSession(byte[] message, BigNumber key)
	{
	    // Signum 1 keeps the result non-negative whatever the first encoded byte is.
	    final BigNumber result = new BigNumber( 1,
	    	SessionCoding.encode(message, stripLeadingZero(key.toByteArray()))
	    );

		return result;
	}
	
    public static byte[] prependZeros(byte[] input) {
        final byte[] bigInputArray = prependZeroBytes(input, 1);
        return bigInputArray;
    }


    /**
     * Prepends 4 * numWords zero bytes. prependZeros adds one word, so {1, 2} becomes {0, 0, 0, 0,
     * 1, 2}.
     */
    public static byte[] prependZeroBytes(byte[] input, int numWords) {
        final int lenZeroArray = 4 * numWords;
        final byte[] bigInputArray = new byte[input.length + lenZeroArray];
        System.arraycopy(input, 0, bigInputArray, lenZeroArray, input.length);
        return bigInputArray;
    }

    /**
     * Creates a BigNumber out of a String in the given radix.
     * On failure the error message (or a default one, if empty) is logged.
     *
     * @param inputString the input string
     * @return Returns a BigNumber instance, if decoding succeeds, else <null>
     */
    public static BigNumber parseBigNumber(String inputString, int radix, String errorMsg) {
        // Any exception while parsing is logged and yields null.
        BigNumber bigInternalNumber = null;

        try {
            bigInternalNumber = new BigNumber(inputString, radix);
        } catch (Exception e) {
            Log2.err(StringUtils.isEmpty(errorMsg) ? "Failed to decode BigInteger String:" + inputString : errorMsg);
        }

        return bigInternalNumber;
    }




    /**
     * Removes all leading zero bytes: {0, 0, 5} gives {5} and {0, 0} gives an empty array. Arrays
     * shorter than two, or not starting with zero, are returned as the same instance, so {0} stays
     * {0}.
     */
    public static byte[] stripLeadingZero(byte[] input) {
        final int len = input.length;
        if (len < 2 || input[0] != 0)
            return input;

        int i = 1;
        while (i < len && input[i] == 0) ++i;

        final int newLen = len - i;
        final byte[] result = new byte[newLen];
        System.arraycopy(input, i, result, 0, newLen);
        return result;
    }

    /** The digest (of the named algorithm) of the parts one after another, as a non-negative number. */
    public static java.math.BigInteger messageDigestFromBytesBI(String algorithm, byte[][] parts) throws java.security.NoSuchAlgorithmException {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance(algorithm);
        for (byte[] part : parts) {
            digest.update(part);
        }
        return new java.math.BigInteger(1, digest.digest());
    }
}
