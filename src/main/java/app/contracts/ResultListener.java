/*
 * Receives message strings and answers isDone.
 */
package app.contracts;

public interface ResultListener {
  void onMessage(String errorPrefix);
  boolean isDone();
}
