/*
 * Encrypts and decrypts token data through one static CryptoCallbacks delegate; each getInstance
 * call makes a new object, but all of them share that delegate. setDelegate must run first, or
 * encrypt and decrypt throw IllegalStateException.
 */
package text;

import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.XYZSessionTokenType;

/**
 * Keeps tokens encrypted with the crypto the platform installs at start (setDelegate).
 */
public class TokenStore {

    private static volatile CryptoCallbacks s_delegate;

    public static void setDelegate(CryptoCallbacks delegate) {
        s_delegate = delegate;
    }

    public static TokenStore getInstance() {
        return new TokenStore();
    }

    public EncryptedTokenData encrypt(byte[] data, XYZSessionTokenType tokenType) {
        return delegate().encrypt(data, tokenType);
    }

    public EncryptedTokenData decrypt(EncryptedTokenData data, XYZSessionTokenType tokenType) {
        return delegate().decrypt(data, tokenType);
    }

    private static CryptoCallbacks delegate() {
        // One read of the volatile field, so the null check and the return use the same delegate.
        CryptoCallbacks d = s_delegate;
        if (d == null) {
            throw new IllegalStateException("TokenStore: no crypto delegate installed");
        }
        return d;
    }
}
