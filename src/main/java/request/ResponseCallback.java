package request;

/**
 * Hears the replies of one option chain request (ComboRequest, sent by
 * ConnectionController.requestQuote). Each kind of request answers through its own method; a
 * callback overrides the ones of the requests it is given to. An error reply goes to fail.
 */
public abstract class ResponseCallback {

    /** The request failed: the backend's error text and code (0 without one). */
    public abstract void fail(String errorMessage, int code);

    /** Reply to ComboRequest.forCombo: the legs form a valid combo with this conid@exchange. */
    public void onValidCombo(String conidEx, String description, String description3, String description4,
                             String extraInfo, String comboMultiplier) {
    }

    /** Reply to ComboRequest.forLegDetails: the contracts (with their quotes) of the expiry and right. */
    public void onLegDetailsResponse(String comboKey, String expiry, String strike, String right,
                                     SimpleContracts simpleContracts) {
    }

    /** Reply to ComboRequest.forStrikes: the strikes of an expiry, lists separated by U+001E. */
    public void onStrikesResponse(String comboKey, String expiries, String rights, String callStrikes,
                                  String putStrikes, String atmStrike, String desc1, String desc2) {
    }

    /** Reply to ComboRequest.forInitial: what the chain of the underlying offers. */
    public void onInitialResponse(String comboKey, String expiries, String rights, String strikeList,
                                  String regularExpiry, String exchangeChoices, String underlyings,
                                  String futUnderlyings) {
    }
}
