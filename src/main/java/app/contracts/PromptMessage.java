package app.contracts;

import java.util.List;

import contracts.OrderRequest;

/**
 * A prompt of the backend that waits in the PendingQueue until the user answers it (the futures
 * roll prompt that FutureRollDialog shows): an order prompt with its message and buttons.
 */
public class PromptMessage extends OrderRequest {

    public PromptMessage(String accountId, String ids, List fallbackIds, String message, List buttons) {
        super(accountId, ids, fallbackIds, message, buttons);
    }
}
