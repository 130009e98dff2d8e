/*
 * Builds an "et" request whose SUB_TYPE is "i"; createFilter calls initialize before adding that
 * field.
 */
package app.contracts;

import app.tagging.FieldTags;

import messages.BaseRequest;

public class ExpiryTypeFilterI extends BaseRequest {

  public ExpiryTypeFilterI() {
    super("et");
  }

  public static ExpiryTypeFilterI createFilter() {
    ExpiryTypeFilterI filter = new ExpiryTypeFilterI();
    filter.initialize();
    filter.addField(FieldTags.SUB_TYPE.withValue("i"));
    return filter;
  }
}
