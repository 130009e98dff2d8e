/*
 * Collects the fields of a contract request through chained setters, each returning this, and
 * writes them into a buffer with appendTo. Setters only store values; nothing is checked until
 * appendTo runs.
 */
package app.contracts;

import org.json.JSONObject;

import app.tagging.FieldTags;

import text.StringUtils;

public class RequestBuilder {

  public SecType keyType;
  public String clientId;
  public String rightsId;
  public String ruleId;
  public String sectionName, tradingCode, marketTag, sourceTag, sourceName;
  /**
   * Serialized with toString only when appended, so changes made to the object before appendTo are
   * included.
   */
  public JSONObject payload;
  public String orderRef;

  public JSONObject getPayload() {
    return payload;
  }

  public RequestBuilder setPayload(JSONObject payload) {
    this.payload = payload;
    return this;
  }

  /**
   * The account id is kept as clientId, which appendTo writes as the CONIDEX field.
   */
  public RequestBuilder setClientId(String accountId) {
    this.clientId = accountId;
    return this;
  }

  public String getTradingCode() {
    return tradingCode;
  }

  public RequestBuilder setTradingCode(String tradingCode) {
    this.tradingCode = tradingCode;
    return this;
  }

  public String getOrderRef() {
    return orderRef;
  }

  public RequestBuilder setOrderRef(String orderRef) {
    this.orderRef = orderRef;
    return this;
  }

  public String getRightsId() {
    return rightsId;
  }

  public RequestBuilder setRightsId(String rightsId) {
    this.rightsId = rightsId;
    return this;
  }

  public String getSourceName() {
    return sourceName;
  }

  public RequestBuilder setSourceName(String sourceName) {
    this.sourceName = sourceName;
    return this;
  }

  public String getSourceTag() {
    return sourceTag;
  }

  public RequestBuilder setSourceTag(String sourceTag) {
    this.sourceTag = sourceTag;
    return this;
  }

  /**
   * Sets the section name of this request.
   * @param name section name.
   * @return itself for easy call sequence.
   */
  public RequestBuilder setSectionName(String name) {
    this.sectionName = name;
    return this;
  }

  public String getSectionName() {
    return sectionName;
  }

  /**
   * Writes fields in a fixed order: SEC_TYPE and CONIDEX always, then each optional field only
   * when non-empty, then the payload as JSON text. keyType must be set first because it is turned
   * into text. Example: with keyType, clientId and sectionName set and the rest empty, three
   * fields are written.
   */
  public void appendTo(StringBuffer buffer) {
    FieldTags.SEC_TYPE.append(buffer, keyType.toString());
    FieldTags.CONIDEX.append(buffer, clientId);

    if (StringUtils.isNotEmpty(rightsId)) {
      FieldTags.RIGHTS_ID.append(buffer, rightsId);
    }

    if (StringUtils.isNotEmpty(ruleId)) {
      FieldTags.RULE_ID.append(buffer, ruleId);
    }

    // section name is optional.
    if (StringUtils.isNotEmpty(sectionName)) {
      FieldTags.SECTION_NAME.append(buffer, sectionName);
    }

    if (StringUtils.isNotEmpty(tradingCode))
      FieldTags.TRADING_CODE.append(buffer, tradingCode);

    if (StringUtils.isNotEmpty(marketTag))
      FieldTags.MARKET_TAG.append(buffer, marketTag);

    if (StringUtils.isNotEmpty(sourceTag)) {
      FieldTags.SOURCE_TAG.append(buffer, sourceTag);
    }

    if (StringUtils.isNotEmpty(sourceName)) {
      FieldTags.SOURCE_NAME.append(buffer, sourceName);
    }

    // The payload is checked only for null, so an empty JSON object is still written.
    if (payload != null) {
      FieldTags.PAYLOAD.append(buffer, payload.toString());
    }
  }

  public RequestBuilder setKeyType(SecType keyType) {
    this.keyType = keyType;
    return this;
  }

  public String getRuleId() {
    return ruleId;
  }

  public RequestBuilder setRuleId(String ruleId) {
    this.ruleId = ruleId;
    return this;
  }

  public String getMarketTag() {
    return marketTag;
  }

  public RequestBuilder setMarketTag(String marketTag) {
    this.marketTag = marketTag;
    return this;
  }
}
