package core;

/**
 * The token store (text.TokenStore) under this package's name.
 */
public class TokenStore extends text.TokenStore {

    public static TokenStore getInstance() {
        return new TokenStore();
    }
}
