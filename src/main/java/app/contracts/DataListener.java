/*
 * Receives P&L computation results, or a message string.
 */
package app.contracts;

public interface DataListener {
  void onMessage(String errorPrefix);
  void onData(PnlComputationResult data);
}
