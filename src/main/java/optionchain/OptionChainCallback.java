package optionchain;

/**
 * Hears how a load of an option chain (its expirations, or the strikes of one expiration) ended.
 */
public interface OptionChainCallback {
    void onSuccess();

    default void onFail(String reason) {
    }

    /** The load failed; hands the reason on to onFail. */
    default void onError(String reason) {
        onFail(reason);
    }
}
