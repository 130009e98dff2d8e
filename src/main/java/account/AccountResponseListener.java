package account;

import messages.FixMessage;

/**
 * Hears the answer to a default account request (AccountMessages): the backend's reply, or why
 * the request failed.
 */
public interface AccountResponseListener {
    void rejected(String message);

    void onOk(FixMessage reply);
}
