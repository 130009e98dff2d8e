package atws.shared.util;

/**
 * Receives one result (typically the activity or context to continue with once a condition is met).
 */
@FunctionalInterface
public interface ResultCallback<T> {
    void onResult(T result);
}
