/*
 * Base for reply sections built from tag fields. It offers the static market-name marker check
 * that ChainResponse uses to tell a named group from a plain chain, plus field merging and typed
 * getters over the stored fields.
 */
package app.contracts;

import control.Record;

import java.util.List;

import app.tagging.FieldTags;

import messages.BaseRequest;
import messages.FixField;

public abstract class ContractTagsBase extends BaseRequest {
  public ContractTagsBase() {
    super("");
  }

  public static boolean containsMarker(List tags) {
    for (int i = 0, size = tags.size(); i < size; ++i) {
      FixField tag = (FixField) tags.get(i);
      if (tag.getTag() == FieldTags.MARKET_NAME.getTag())
        return true;
    }
    return false;
  }

  /**
   * Appends all of the other section's fields after this one's, so both copies of any tag they
   * share are kept.
   */
  public void mergeFrom(ContractTagsBase from) {
    getFields().addAll(from.getFields());
  }

  public String getRawKey() {
    return FieldTags.RAW_KEY.get(this);
  }

  public String getCompanyTag() {
    return FieldTags.COMPANY_NAME.get(this);
  }

  public String getSymbolTag() {
    return FieldTags.SEC_TYPE.get(this);
  }

  public boolean isUnresolved() {
    return FieldTags.MARKET_NAME.get(this) != null && FieldTags.SEC_TYPE.get(this) == null;
  }

  public String getBusinessName() {
    if (Record.PAXOS_ONLY) {
      return "PaXoS";
    } else {
      return FieldTags.BUSINESS_NAME.get(this);
    }
  }

  public String getExchangeTag() {
    return FieldTags.EXCHANGE.get(this);
  }

  public int getRoundingTag() {
    return FieldTags.ROUNDING.get(this);
  }
}
