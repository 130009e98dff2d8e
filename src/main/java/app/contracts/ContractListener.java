/*
 * Receives each mass-contract section, or a message string.
 */
package app.contracts;

import contract.TypeGroupSection;

public interface ContractListener {
  void onMessage(String errorPrefix);
  void onContract(TypeGroupSection group);
}
