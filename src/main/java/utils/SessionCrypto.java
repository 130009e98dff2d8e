/*
 * Encrypts and decrypts session strings with CipherUtils, keyed by
 * ConnectionController.getKeyConstant() bytes in the default charset, with results returned as
 * base64 or passed through ChartAdapter.
 */
package utils;

import common.CipherUtils;
import control.ConnectionController;

public abstract class SessionCrypto {
    public static String encryptSession(String str) {
            return CipherUtils.encrypt(CipherUtils.toBytes(str), ConnectionController.getKeyConstant().getBytes());
    }

    public static String decryptSessionToBase64(String str) {
        return CipherUtils.encodeToString(CipherUtils.decrypt(str, ConnectionController.getKeyConstant().getBytes()));
    }

    public static String decryptSession(String str) {
        return new String(ChartAdapter.encode(CipherUtils.decrypt(str, ConnectionController.getKeyConstant().getBytes())));
    }
}
