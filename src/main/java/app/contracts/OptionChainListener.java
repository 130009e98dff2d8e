/*
 * Receives the parsed chain response, or a message string.
 */
package app.contracts;

public interface OptionChainListener {
  void onMessage(String errorPrefix);
  void onChains(ChainResponse response);
}
