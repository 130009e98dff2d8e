/*
 * Builds an "et" request whose SUB_TYPE is "V", calling initialize before adding that field.
 */
package app.contracts;

import app.tagging.FieldTags;

import messages.BaseRequest;

public class ExpiryTypeFilterV extends BaseRequest {
  public ExpiryTypeFilterV() {
    super("et");
  }

  public static ExpiryTypeFilterV createFilter() {
    ExpiryTypeFilterV filter = new ExpiryTypeFilterV();
    filter.initialize();
    filter.addField(FieldTags.SUB_TYPE.withValue("V"));
    return filter;
  }
}
