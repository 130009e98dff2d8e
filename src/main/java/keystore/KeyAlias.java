package keystore;

/**
 * A named entry of the key store.
 */
public interface KeyAlias {

    String alias();
}
