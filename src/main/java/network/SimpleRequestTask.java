/*
 * Builds a task with a null context; its inherited getSsoType returns null, so no SSO lookup
 * happens.
 */
package network;

import java.util.Map;

/**
 * A request sent without SSO.
 */
public abstract class SimpleRequestTask extends BaseRequestTask {

    public SimpleRequestTask(RequestDispatcher dispatcher, String url, String postPayload, Map headers, Map query) {
        super(dispatcher, url, postPayload, headers, query, null);
    }
}
