/*
 * Builds an "et" request with SUB_TYPE "S"; createFilter calls initialize first, then adds the
 * sub-type field.
 */
package app.contracts;

import app.tagging.FieldTags;

import messages.BaseRequest;

public class ExpiryTypeFilterS extends BaseRequest {

    public ExpiryTypeFilterS() {
        super("et");
    }

    public static ExpiryTypeFilterS createFilter() {
        ExpiryTypeFilterS filter = new ExpiryTypeFilterS();
        filter.initialize();
        filter.addField(FieldTags.SUB_TYPE.withValue("S"));
        return filter;
    }
}
