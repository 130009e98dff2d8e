package utils;

/**
 * A user's production and paper user names.
 */
public class CredentialPair extends ObjectPair {

    public CredentialPair(String userName, String paperUserName) {
        super(userName, paperUserName);
    }
}
