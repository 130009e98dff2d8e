package optionchain;

import java.util.List;

import app.contracts.ConidExchange;
import app.tagging.FieldTags;
import messages.BaseRequest;

/**
 * Asks the backend for the combination of legs ("OCC"): COMBO_LEGS holds "conid@exchange/ratio" per leg, joined by ";"
 * (a negative ratio sells).
 */
public final class ComboLegsRequest {
    private ComboLegsRequest() {
    }

    public static BaseRequest of(List<ConidExchange.Leg> legs) {
        StringBuilder text = new StringBuilder();
        for (ConidExchange.Leg leg : legs) {
            if (text.length() > 0) {
                text.append(';');
            }
            text.append(leg.contract()).append('/').append(leg.ratio());
        }
        BaseRequest request = new BaseRequest("OCC");
        request.add(FieldTags.COMBO_LEGS.create(text.toString()));
        return request;
    }
}
