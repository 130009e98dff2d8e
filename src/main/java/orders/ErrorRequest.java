/*
 * Builds an "EX" request that carries a query id; createWithFlag appends a true FLAG after it.
 */
package orders;

import messages.BaseRequest;
import app.tagging.FieldTags;

public class ErrorRequest extends BaseRequest {

    public ErrorRequest() {
        // initialize runs in the constructor, so create can add fields straight away.
        super("EX");
        initialize();
    }

    public static ErrorRequest create(String qid) {
        ErrorRequest request = new ErrorRequest();
        request.addField(FieldTags.QUERY_ID.of(qid));
        return request;
    }

    public static ErrorRequest createWithFlag(String qid) {
        ErrorRequest request = create(qid);
        request.addField(FieldTags.FLAG.of(true));
        return request;
    }

}
