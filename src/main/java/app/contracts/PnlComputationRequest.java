package app.contracts;

import org.json.JSONObject;

import handlers.ResponseHandler;
import messages.FixMessage;
import strings.AppStrings;

/**
 * Handles the answer to a P&L computation request: the computation goes to the listener, and so
 * does the error text of a failure.
 */
public class PnlComputationRequest extends ResponseHandler {
    private final DataListener m_listener;

    public PnlComputationRequest(DataListener listener) {
        m_listener = listener;
    }

    @Override
    public void onMessage(String message) {
        m_listener.onMessage(message);
    }

    @Override
    public void onFailure() {
        m_listener.onMessage(AppStrings.getString(AppStrings.REQUEST_FAILED));
    }

    @Override
    public void onResponse(JSONObject json, FixMessage message) {
        m_listener.onData(PnlComputationResult.fromJson(json));
    }
}
