package app.contracts;

import app.tagging.FieldTags;
import messages.BaseRequest;

/**
 * Builds the request for the computation of one P&L field of a position.
 */
public final class PnlRequestFactory {
    /** Message type of a P&L computation request. */
    public static final String MESSAGE_TYPE = "PC";

    private PnlRequestFactory() {
    }

    /** The request for the field of the position of the contract in the account (account may be null: the current one). */
    public static BaseRequest createRequest(String conidEx, String fieldId, String account) {
        BaseRequest request = new BaseRequest(MESSAGE_TYPE);
        request.addField(FieldTags.CONID_EXCHANGE.create(conidEx));
        request.addField(FieldTags.FIELDS.create(fieldId));
        if (account != null) {
            request.addField(FieldTags.ACCOUNT.create(account));
        }
        return request;
    }
}
