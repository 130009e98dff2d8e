package atws.shared.persistent;

/**
 * The user's storage as the order entry reads it, with the exchange codes switch under one name for
 * reading and writing.
 */
public interface UserStorage extends PersistentStorage {

    default void showExchangeCodes(boolean show) {
        setShowExchangeCodes(show);
    }
}
