package utils;

import text.TextCipher;

/**
 * Encrypts texts under this device's password (MacAddressProvider), so only this device reads them.
 */
public final class MacEncryption {

    private MacEncryption() {
    }

    /** Null stays null. */
    public static String encryptWithMac(String text) {
        return text == null ? null : TextCipher.encrypt(text, MacAddressProvider.getInstance().getPassword().getBytes());
    }
}
