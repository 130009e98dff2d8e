/*
 * Adapts subscription events to an OrderMessageSink. An error goes to onResponse with no response
 * object, a failure goes with an OrderFailResponse wrapping its message, and close is passed
 * straight on.
 */
package orders;

import app.tagging.FieldTags;

import text.StringUtils;

import subscription.BaseSubscriber;
import x9.Subscriber;

import messages.FixMessage;

public class OrderMessageHandler extends BaseSubscriber implements Subscriber {
    public final OrderMessageSink handler;

    public OrderMessageHandler(OrderMessageSink handler) {
        this.handler = handler;
    }

    @Override
    public void onError(String error) {
        handler.onResponse(error, null);
    }

    @Override
    public void onFailure(String error, FixMessage message) {
        handler.onResponse(error, new OrderFailResponse(message));
    }

    @Override
    public void onClose() {
        handler.onClose();
    }

    @Override
    public void onMessage(FixMessage message) {
        // A message with a non-empty RECORD_ID goes out as an OrderRecord; any other message goes
        // out wrapped in a MessageWriter.
        if (StringUtils.isNotEmpty(FieldTags.RECORD_ID.readFrom(message.getFieldData()))) {
            OrderRecord record = new OrderRecord(message);
            handler.onStructuredMessage(record);
        } else {
            MessageWriter writer = new MessageWriter(message);
            handler.onPlainMessage(writer);
        }
    }
}
