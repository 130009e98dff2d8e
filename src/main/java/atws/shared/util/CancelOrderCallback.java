/*
 * Callback interface that receives one untyped result object through onResult.
 */
package atws.shared.util;

public interface CancelOrderCallback {
    void onResult(Object aResult);
}
