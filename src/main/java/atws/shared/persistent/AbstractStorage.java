/*
 * Base class for list-backed stores whose fields are encrypted: it plugs AesHmacCrypto into
 * Base64ListPersistentItem so each field is encrypted on encode and decrypted on decode, leaving
 * subclasses to map their items to and from field lists.
 */
package atws.shared.persistent;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import text.StringUtils;
import utils.AesHmacCrypto;

public abstract class AbstractStorage extends Base64ListPersistentItem
{

    public AbstractStorage(String name)
    {
        super(name);
    }

    @Override
    public String decodeField(String field) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // Crypto and encoding failures are not caught here; every checked exception in the
        // signature reaches the caller.
        return AesHmacCrypto.decrypt(field);
    }

    @Override
    public String encodeField(String next) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        return AesHmacCrypto.encrypt(StringUtils.notNull(next));
    }
}
