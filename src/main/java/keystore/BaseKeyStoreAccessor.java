package keystore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import diagnostics.LogSink;

/**
 * Encrypts data with AES/GCM keys kept in the Android key store, one key per alias. Subclasses
 * name the alias and the expiry of each token type and record the types that got a key.
 * Output of encryptWithKey: the 12-byte IV followed by the cipher text.
 */
public abstract class BaseKeyStoreAccessor {

    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /** Debug setting: key generation for this alias fails as if the key store broke (null: none). */
    public static volatile KeyAlias keyAlias;

    private LogSink m_logger;

    public abstract LogSink createLogger();

    public abstract void logError(String message, Throwable t);

    public abstract String formatDate(Date date);

    public abstract String getAlias(Object tokenType);

    /** True while sensitive details may go to the log. */
    public abstract boolean isOverrideActive();

    /** When the key of this token type stops being valid (ms since epoch), or 0 for never. */
    public abstract long getExpiry(Object tokenType);

    /** Records that the token type now has a key. */
    public abstract void persist(Object tokenType);

    public synchronized LogSink getLogger() {
        if (m_logger == null) {
            m_logger = createLogger();
        }
        return m_logger;
    }

    /**
     * Makes sure the key of the token type exists, creating it when it doesn't. Failures are
     * logged: encryption then fails and the caller falls back.
     */
    public void prepareKeyStore(Object tokenType, Context context) {
        String alias = getAlias(tokenType);
        if (alias == null) {
            return;
        }
        try {
            KeyStore store = keyStore();
            if (store.containsAlias(alias)) {
                return;
            }
            KeyAlias failing = keyAlias;
            if (failing != null && alias.equals(failing.alias())) {
                throw new IllegalStateException("simulated key generation failure for " + alias);
            }
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256);
            long expiry = getExpiry(tokenType);
            if (expiry > 0) {
                spec.setKeyValidityEnd(new Date(expiry));
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
            generator.init(spec.build());
            generator.generateKey();
            persist(tokenType);
            if (isOverrideActive()) {
                getLogger().logDebug(".prepareKeyStore created key " + alias + (expiry > 0 ? " valid until " + formatDate(new Date(expiry)) : ""));
            }
        } catch (Throwable e) {
            logError(".prepareKeyStore failed to prepare key " + alias, e);
        }
    }

    public byte[] encryptWithKey(Object tokenType, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(tokenType));
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(data);
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }

    public byte[] decryptWithKey(Object tokenType, byte[] data) throws Exception {
        if (data == null || data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("no cipher text");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(tokenType), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private Key key(Object tokenType) throws Exception {
        String alias = getAlias(tokenType);
        Key key = alias == null ? null : keyStore().getKey(alias, null);
        if (key == null) {
            throw new IllegalStateException("no key for " + tokenType);
        }
        return key;
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        store.load(null);
        return store;
    }
}
