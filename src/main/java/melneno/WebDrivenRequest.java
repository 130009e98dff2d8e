package melneno;

import app.tagging.FieldTags;
import messages.BaseRequest;

/**
 * A request to the web-driven service: its command type and, where given, the id of the command
 * it belongs to, the JSON payload and a flag.
 */
public class WebDrivenRequest extends BaseRequest {
    public static final String MESSAGE_TYPE = "WD";

    public WebDrivenRequest(String type) {
        super(MESSAGE_TYPE);
        initialize();
        addField(FieldTags.REQUEST_TYPE.of(type));
    }

    public static WebDrivenRequest create(String commandId, String payload, String type, boolean flag) {
        WebDrivenRequest request = new WebDrivenRequest(type);
        if (commandId != null) {
            request.addField(FieldTags.QUERY_ID.of(commandId));
        }
        if (payload != null) {
            request.addField(FieldTags.JSON_PAYLOAD.of(payload));
        }
        request.addField(FieldTags.FLAG.of(flag));
        return request;
    }
}
