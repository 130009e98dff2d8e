package request;

import app.tagging.FieldTags;
import messages.BaseRequest;

/**
 * One contract of an option chain reply: its fields as the backend sends them (CONIDEX, STRIKE,
 * RIGHT, EXPIRY and the quotes asked for, e.g. BID_PRICE, ASK_PRICE, DELTA).
 */
public class SimpleContract extends BaseRequest {

    public SimpleContract(BaseRequest fields) {
        super(fields);
    }

    /** The contract's conid@exchange. */
    public String getConIdEx() {
        return FieldTags.CONIDEX.getString(this);
    }
}
