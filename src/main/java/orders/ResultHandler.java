/*
 * Receives either an algo config response or an error text.
 */
package orders;

public interface ResultHandler {
  void onResult(AlgoConfigResponse response);

  void onError(String error);
}
