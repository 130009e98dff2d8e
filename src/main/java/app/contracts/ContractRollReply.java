/*
 * Holds one contract-roll reply as immutable values read once from a FIX message's data at
 * construction. The getters only return those values, and toString prints them all for logging.
 */
package app.contracts;

import app.tagging.FieldTags;

import messages.FieldData;
import messages.FixMessage;

public class ContractRollReply {

  public final String subType;
  public final String conidexOld;
  public final String conidex;
  public final String companyName;
  public final String description;
  public final Integer expiryType;
  public final Integer expiryTypeNext;

  /**
   * All seven values are copied out here, so later changes to the message's data do not reach this
   * object. Sub-type, old conidex and both expiry types use find, and the other three use read.
   */
  public ContractRollReply(FixMessage message) {
    FieldData data = message.getData();
    subType = FieldTags.SUB_TYPE.find(data);
    conidexOld = FieldTags.CONIDEX_OLD.find(data);
    conidex = FieldTags.CONIDEX.read(data);
    companyName = FieldTags.COMPANY_NAME.read(data);
    description = FieldTags.DESCRIPTION.read(data);
    expiryType = FieldTags.EXPIRY_TYPE.find(data);
    expiryTypeNext = FieldTags.EXPIRY_TYPE_NEXT.find(data);
  }

  public String getSubType() {
    return subType;
  }

  public String getConidexOld() {
    return conidexOld;
  }

  public String getConidex() {
    return conidex;
  }

  public String getCompanyName() {
    return companyName;
  }

  public String getDescription() {
    return description;
  }

  public Integer getExpiryType() {
    return expiryType;
  }

  public Integer getExpiryTypeNext() {
    return expiryTypeNext;
  }

  @Override
  public String toString() {
    return "ContractRollReply [" +
        "m_subType=" + subType +
        ", m_conidexOld=" + conidexOld +
        ", m_conidex=" + conidex +
        ", m_companyName=" + companyName +
        ", m_description=" + description +
        ", m_expiryType=" + expiryType +
        ", m_expiryTypeNext=" + expiryTypeNext +
        "]";
  }

}
