package app.subscription;

import app.marketdata.IntFlags;
import org.json.JSONObject;

/**
 * Receives what a web app asks of the native side: market data for a contract and the details of
 * a contract.
 */
public interface SubscriptionListener {
    /** The web app wants the market data fields of the contract. */
    void onSubscribeRecord(String conid, String secType, IntFlags recordCache);

    /** The web app wants the details of a contract, named by its own id and by ours. */
    void onContractRequest(String protocolConId, String protocolSecType, String ourConId);

    /** The web app's native header (title and buttons) for the native side; listeners that show one override this. */
    default void postNativeHeader(JSONObject header) {
    }
}
