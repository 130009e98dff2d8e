/*
 * Receives one group's contract details, or a message string.
 */
package app.contracts;

public interface GroupListener {
  void onMessage(String errorPrefix);
  void onGroup(ContractDetails group);
}
