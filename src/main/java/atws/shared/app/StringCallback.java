/*
 * Callback interface with one method that takes a single String.
 */
package atws.shared.app;

public interface StringCallback {

  void accept(String x);
}
