/*
 * Adapts response-handler callbacks to a two-method Callback. Plain messages and failures both
 * reach onMessage, with a failure sent as the localized request-failed string. Parsed replies
 * reach onData with the JSON body and the FIX message.
 */
package app.contracts;

import handlers.ResponseHandler;

import org.json.JSONObject;

import strings.AppStrings;

import messages.FixMessage;

/**
 * Response handler that redirects messages to the supplied callback object.
 */
public class CallbackAdapter extends ResponseHandler {
  public final Callback callback;

  public CallbackAdapter(Callback callback) {
    this.callback = callback;
  }

  @Override
  public void onMessage(String message) {
    callback.onMessage(message);
  }

  @Override
  public void onFailure() {
    callback.onMessage(AppStrings.getString(AppStrings.REQUEST_FAILED));
  }

  @Override
  public void onResponse(JSONObject jsonObject, FixMessage fixMessage) {
    callback.onData(jsonObject, fixMessage);
  }

  public interface Callback {
    void onMessage(String message);
    void onData(JSONObject json, FixMessage qualifier);
  }
}
