/*
 * Receives a pair of delimited vectors, or a message string.
 */
package app.contracts;

import utils.DelimitedVector;

public interface PairListener {
  void onMessage(String errorPrefix);
  void onPair(DelimitedVector first, DelimitedVector second);
}
