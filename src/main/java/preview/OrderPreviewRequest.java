package preview;

import org.json.JSONException;
import org.json.JSONObject;

import app.flags.OrderPreviewModel;
import app.tagging.FieldTags;
import messages.FixMessage;
import orders.OrderFailResponse;
import subscription.BaseSubscriber;
import text.StringUtils;

/**
 * Handles the backend's answer to an order preview request (OrderPreviewModel). The preview comes
 * as JSON in the JSON_DATA field; an answer with an ERROR text is a rejection and carries the
 * order fail response.
 */
public class OrderPreviewRequest extends BaseSubscriber {
    public final OrderPreviewCallback callback;

    public OrderPreviewRequest(OrderPreviewCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMessage(FixMessage message) {
        String error = FieldTags.ERROR.read(message.getFields());
        if (StringUtils.isNotEmpty(error)) {
            callback.onFail(error, new OrderFailResponse(message));
            return;
        }
        String json = FieldTags.JSON_DATA.read(message.getFields());
        if (StringUtils.isEmpty(json)) {
            callback.onFail("Order preview answer has no preview", null);
            return;
        }
        try {
            callback.onOrderPreviewData(new OrderPreviewModel.OrderPreviewInfo(new JSONObject(json), null));
        } catch (JSONException e) {
            callback.onFail("Order preview answer can't be read: " + e.getMessage(), null);
        }
    }

    @Override
    public void onError(String reason) {
        callback.onError(reason);
    }

    @Override
    public void onTimeout() {
        callback.onTimeout("timeout");
    }
}
