package flags;

import app.tagging.FieldTags;
import messages.FixMessage;
import messaging.HeartbeatCallback;
import text.StringUtils;

/**
 * Takes the answer to an OrderPreviewRequest to its listener: the preview (JSON_DATA) with the id of
 * the request it answers, or the answer's ERROR text, a failed request or a timeout as an error.
 */
public class ChartPriceSelectSubscription implements HeartbeatCallback {

    public final OrderPreviewListener listener;

    public ChartPriceSelectSubscription(OrderPreviewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(FixMessage message) {
        String error = FieldTags.ERROR.read(message.getFields());
        if (StringUtils.isNotEmpty(error)) {
            listener.onError(error);
            return;
        }
        Long requestId = message.getRequestId();
        listener.onOrderPreviewData(new OrderPreviewRequest.OrdersPreview(requestId != null ? String.valueOf(requestId) : null,
                FieldTags.JSON_DATA.read(message.getFields())));
    }

    @Override
    public void onFail(String reason) {
        listener.onError(reason);
    }
}
