/*
 * Callback interface whose single no-argument method signals that work has completed.
 */
package atws.shared.util;

public interface CompletionCallback {
    void onCompleted();
}
