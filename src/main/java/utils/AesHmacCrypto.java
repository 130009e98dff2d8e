package utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import common.CoreUtils;
import control.ConnectionController;

public abstract class AesHmacCrypto {
    public final static long SLOW_OP_NANOS = TimeUnit.MILLISECONDS.toNanos(500); // 500ms

    /**
     * @return The AES seed for Hash
     */
    public static String getAesKey() {
        return ConnectionController.getKeyConstant();
    }

    /** @return Encoded string in BASE64 format */
    public static String encodeBase64Utf8(String src) throws UnsupportedEncodingException {
        return new String(base64Encode(src.getBytes("UTF-8")), "UTF-8");
    }

    /** @return Decoded string in BASE64 format */
    public static String decodeBase64Utf8(String src) throws UnsupportedEncodingException {
        return new String(base64Decode(src.getBytes("UTF-8")), "UTF-8");
    }

    public static byte[] base64Encode(byte[] src) {
        return Base64.encode(src, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static byte[] base64Decode(byte[] src) {
        return Base64.decode(src, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /** @return The HMAC seed for Hash */
    public static String getHmacKey() {
        return MacAddressProvider.getInstance().getUsername();
    }

    /**
     * Encyrpt the message
     *
     * @param src The source data to Hash
     * @return The encrypted data in BASE64 format
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String encrypt(String src) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encryptWithKeys(src, getAesKey(), getHmacKey());
    }

    public static String encryptWithKeys(String src, String aesKey, String hmacKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        long t1 = System.nanoTime();
        // Prepare AES key...
        byte[] aes_key = sha256Key(aesKey);
        // Init the AES cipher
        SecretKeySpec aesk = new SecretKeySpec(aes_key, "AES");
        Cipher aesc = Cipher.getInstance("AES");
        aesc.init(Cipher.ENCRYPT_MODE, aesk);
        // Encrypt the data...
        byte[] data = aesc.doFinal(src.getBytes("UTF-8"));

        // Prepare HMAC key...
        byte[] hmac_key = sha256Key(hmacKey);
        // Init HMAC...
        SecretKeySpec hmack = new SecretKeySpec(hmac_key, "HMACSHA256");
        Mac mac = Mac.getInstance("HMACSHA256");
        mac.init(hmack);
        // Hash the data...
        byte[] hmac = mac.doFinal(data);

        // Append the HMAC and the data...
        byte[] d = new byte[data.length + hmac.length];
        System.arraycopy(hmac, 0, d, 0, hmac.length);
        System.arraycopy(data, 0, d, hmac.length, data.length);
        // BASE64 encode...
        String result = new String(base64Encode(d));
        long op = System.nanoTime() - t1;
        if (op > SLOW_OP_NANOS) {
            Logger2.logWarning("AesHmacCrypt.encrypt took " + op + "ns", true);
        }
        return result;
    }

    public static byte[] sha256Key(String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        // Prepare the key
        if (CoreUtils.isEmpty(key)) {
            throw new InvalidKeyException("AES or HMAC seed is empty!");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashkey = key.getBytes("UTF-8");
        digest.update(hashkey, 0, hashkey.length);
        byte[] kp = digest.digest();
        return kp;
    }

    /**
     * Decrypt the message
     *
     * @param src The BASE64 encrypted data
     * @return The decrypted string
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String decrypt(String src) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decryptWithKeys(src, getAesKey(), getHmacKey());
    }

    public static String decryptWithKeys(String src, String aesKey, String hmacKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        long t1 = System.nanoTime();
        // BASE64 decode...
        byte[] raw = base64Decode(src.getBytes());
        // Extract the actual parts...
        byte[] lHmac = Arrays.copyOfRange(raw, 0, 32);
        byte[] dEncrypted = Arrays.copyOfRange(raw, 32, raw.length);

        // Init HMAC...
        byte[] hmac_key = sha256Key(hmacKey);
        SecretKeySpec hmack = new SecretKeySpec(hmac_key, "HMACSHA256");
        Mac mac = Mac.getInstance("HMACSHA256");
        mac.init(hmack);
        // Hash the encrypted data (for comparison)
        byte[] rHmac = mac.doFinal(dEncrypted);
        if (!Arrays.equals(lHmac, rHmac)) {
            throw new InvalidKeyException("HMAC signatures does not match!");
        }
        // Init the AES cipher
        byte[] aes_key = sha256Key(aesKey);
        SecretKeySpec aesk = new SecretKeySpec(aes_key, "AES");
        Cipher aesc = Cipher.getInstance("AES");
        aesc.init(Cipher.DECRYPT_MODE, aesk);
        // Decrypt the data...
        byte[] data = aesc.doFinal(dEncrypted);

        long op = System.nanoTime() - t1;
        if (op > SLOW_OP_NANOS) {
            Logger2.logWarning("AesHmacCrypt.decrypt took " + op + "ns", true);
        }
        return new String(data, "UTF-8");
    }
}
