package text;

import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.XYZSessionTokenType;

/**
 * Encrypts and decrypts token data with the platform's key store.
 */
public interface CryptoCallbacks {

    EncryptedTokenData encrypt(byte[] data, XYZSessionTokenType tokenType);

    EncryptedTokenData decrypt(EncryptedTokenData data, XYZSessionTokenType tokenType);
}
