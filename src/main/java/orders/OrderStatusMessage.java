package orders;

import app.tagging.FieldTags;

import text.StringUtils;

import messages.BaseRequest;
import messages.FieldData;
import messages.FixMessage;

/**
 * Order status request and reply message.
 */
public class OrderStatusMessage extends BaseRequest {
    public OrderStatusMessage() {
        super("m");
    }

    /**
     * Only request mode, content and order id are copied from the incoming message. Every other
     * field is left out.
     */
    public OrderStatusMessage(FixMessage message) {
        super("?");

        FieldData data = message.getFieldData();
        addField(FieldTags.REQUEST_MODE.fromString(FieldTags.REQUEST_MODE.readFrom(data)));
        addField(FieldTags.CONTENT.fromString(FieldTags.CONTENT.readFrom(data)));
        addField(FieldTags.ORDER_ID.fromLong(FieldTags.ORDER_ID.readFrom(data)));
    }

    /**
     * Request mode is "S" when building and "Q" otherwise.
     */
    public static OrderStatusMessage create(Long orderId, boolean building, long requestId) {
        OrderStatusMessage message = new OrderStatusMessage();
        message.setRequestId(requestId);
        message.prepareRequest();
        message.addField(FieldTags.REQUEST_MODE.fromString(building ? "S" : "Q"));
        message.addField(FieldTags.ORDER_ID.fromLong(orderId));
        return message;
    }

    public boolean hasContent() {
        return StringUtils.isNotEmpty(FieldTags.CONTENT.getString(this));
    }

    /**
     * True only when the request mode is exactly "C".
     */
    public boolean isCancelled() {
        return StringUtils.isEqual(FieldTags.REQUEST_MODE.getString(this), "C");
    }

    @Override
    public String getValue(String tag) {
        return getFieldValue(tag);
    }
    
    @Override
    public boolean isOrderMessage() {
        return true;
    }
}
