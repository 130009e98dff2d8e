package utils;

/**
 * A one-way, file-name-safe form of a user name (the hex of its SHA-256); null stays null.
 */
public class NameEncryption {

    public static String encryptName(String userName) {
        return userName == null ? null : StringUtils.encrypt(userName);
    }
}
