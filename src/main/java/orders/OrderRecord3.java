package orders;

import atws.activity.orders.AttachedOrderType;
import control.ConnectionController;
import control.Record;
import control.Side;
import control.Record2;
import messages.BaseRequest;
import app.contracts.ConidExchange;
import strings.AppStrings;
import app.tagging.FieldTags;

import atws.shared.orders.OrderStatus;
import text.StringUtils;
import utils.BaseDataRecord;
import utils.Logger2;
import utils.TextUtils;

/**
 * Order row backed by a BaseRequest. Getters read a tagged field from source, and setters write
 * back into the same source.
 */
public class OrderRecord3 extends BaseDataRecord implements OrderData {

  public Long orderId;

  public OrderItemGroupMetadata parent = null;

  public String cachedAccount;
  public String cachedLabel;

  public OrderRecord3(BaseRequest source) {
    super(source);
    // Stays null when there is no source, which is what hasOrderId reports.
    orderId = (this.source != null ? BaseDataRecord.parseLongKey(FieldTags.NUMERIC_KEY.get(this.source)) : null);
  }

  public String getLocalSymbol() {
    return FieldTags.LOCAL_SYMBOL.get(source);
  }

  public String getTradingClass() {
    return FieldTags.TRADING_CLASS.get(source);
  }

  public String getCustomTag() {
    return FieldTags.CUSTOM_TAG.get(source);
  }

  public void setCustomTag(String tag) {
    source.set(FieldTags.CUSTOM_TAG.toValue(tag));
  }

  public boolean isTransmit() {
    // An absent TRANSMIT field counts as true.
    return Logger2.booleanOr(FieldTags.TRANSMIT.getTyped(source), true);
  }

  public String getExchangeName() {
    // PAXOS_MODE overrides the exchange field for every record.
    return (Record.PAXOS_MODE ? "PaXoS" :  FieldTags.EXCHANGE_NAME.get(source));
  }

  public String getDisplayTag() {
    return FieldTags.DISPLAY_TAG.get(source);
  }

  public String getPriceTag() {
    return FieldTags.PRICE_TAG.get(source);
  }

  public String getTagAt(int index) {
    return (source != null ? source.getTag(index) : null);
  }

  public String getDisplaySymbol() {
    ConidExchange ce = getConidExchange();
    String symbol = (ce != null ? ce.getExchange() : null);
    return Record2.chooseValue(symbol, getLocalKey());
  }

  public boolean hasFlagOne() {
    Long orderFlags = FieldTags.ORDER_FLAGS.getTyped(source);

    // A missing ORDER_FLAGS field counts as 0, and only bit 0 is tested: flags 5 (binary 101)
    // gives true, 4 gives false.
    long flags = orderFlags != null ? orderFlags : 0;
    return (!Logger2.isZero(flags)) && ((flags & 1L) != 0);
  }

  public String getMarketTag() {
    return FieldTags.MARKET_TAG.get(source);
  }

  public String getCurrencyTag() {
    return FieldTags.CURRENCY_TAG.get(source);
  }

  public boolean isAllowed() {
    // An absent field counts as allowed; CUSTOM_FLAG below defaults the other way, to false.
    return Logger2.booleanOr(FieldTags.ALLOWED_FLAG.getTyped(source), true);
  }

  public boolean hasOrderId() {
     return (orderId != null);
  }

  public boolean isCustomFlag() {
    return Logger2.booleanOr(FieldTags.CUSTOM_FLAG.getTyped(source), false);
  }

  public boolean isSideValid() {
    return Side.fromCode(getCharCode()).isOrderType3();
  }

  public String getDisplayLabel() {
    String originalLabel = FieldTags.DISPLAY_LABEL.get(source);
    // The default label replaces the original only when flag bit 0 is set and the label is empty.
    // Otherwise the original is returned, possibly null.
    return (hasFlagOne() && StringUtils.isEmpty(originalLabel) ? AppStrings.get(AppStrings.DEFAULT_LABEL) : originalLabel);
  }

  public String getLocalKey() {
    return FieldTags.LOCAL_KEY.get(source);
  }
  
  public String getCategory() {
    return FieldTags.CATEGORY.get(source);
  }
  
  public String getAlias() {
    return FieldTags.ALIAS.get(source);
  }

  public String getCompanyName() {
    return FieldTags.COMPANY_NAME.get(source);
  }

  public String getSubType() {
    return java.util.Objects.toString(FieldTags.SUB_TYPE.get(source), null);
  }

  public OrderItemGroupMetadata getParentOrder() {
    return parent;
  }

  public void setParentOrder(OrderItemGroupMetadata parentOrder) {
    this.parent = parentOrder;
  }

  public String getStatusFilter() {
    return FieldTags.ORDER_STATUS_FILTER.get(source);
  }

  public String getSecondaryCode() {
    return FieldTags.SECONDARY_CODE.get(source);
  }

  public String getGroupName() {
    return FieldTags.GROUP_NAME.get(source);
  }
  
  public String getLocation() {
    return FieldTags.LOCATION.get(source);
  }
  
  public void setLocation(String location) {
    source.set(FieldTags.LOCATION.toValue(location));
  }
  
  public int getScale() {
    return FieldTags.SCALE.get(source);
  }

  public String getTimeFrame() {
    return FieldTags.TIME_FRAME.get(source);
  }

  public void setTimeFrame(String timeFrame) {
    source.set(FieldTags.TIME_FRAME.toValue(timeFrame));
  }
  
  public String getAlgoName() {
    return FieldTags.ALGO_NAME.get(source);
  }

  public String getDescription() {
    return FieldTags.DESCRIPTION.get(source);
  }

  public String getFeedName() {
    return FieldTags.FEED_NAME.get(source);
  }

  public AttachedOrderType getAttachedType() {
    String code = FieldTags.ATTACHED_TYPE.get(source);
    return code == null ? null : AttachedOrderType.getById(code);
  }

  public String getTransferKey() {
    return FieldTags.TRANSFER_KEY.get(source);
  }

  /** The contract is halted: the order carries the halt's reason. */
  public boolean isHalted() {
    return StringUtils.isNotEmpty(getHaltReason());
  }

  public String getHaltReason() {
    return FieldTags.HALTED_CONTRACT.get(source);
  }

  /** The contract id, or the one of its conid-exchange text when the order names only that. */
  public String getConid() {
    String conid = FieldTags.CONID.get(source);
    return StringUtils.isNotEmpty(conid) ? conid : FieldTags.CONIDEX.get(source);
  }

  public String getMessageText() {
    return FieldTags.MESSAGE_TEXT.get(source);
  }

  public Character getCharCode() {
    return FieldTags.CHAR_CODE.getTyped(source);
  }

  public void setCharCode(Character value) {
    source.set(FieldTags.CHAR_CODE.toValue(value));
  }

  /** The price as text (PRICE); an attached order being set up writes it, as its quantity, type and side. */
  public String getPriceText() {
    return FieldTags.PRICE.get(source);
  }

  public void setPriceText(String price) {
    source.set(FieldTags.PRICE.toValue(price));
  }

  public String getQuantityText() {
    return FieldTags.QUANTITY.get(source);
  }

  public void setQuantityText(String quantity) {
    source.set(FieldTags.QUANTITY.toValue(quantity));
  }

  public void setOrderTypeCode(String orderType) {
    source.set(FieldTags.ORDER_TYPE.toValue(orderType));
  }

  public void setSideCode(char side) {
    source.set(FieldTags.SIDE.toValue(side));
  }

  /** The side's code as setSideCode wrote it ('B', 'S', ...); '?' when the order gives none. */
  public char getSideCode() {
    Character side = getSide();
    return side != null ? side : '?';
  }

  /** The price as text (PRICE), as getPriceText. */
  public String getPriceString() {
    return getPriceText();
  }

  public String getDisplayNote() {
    return FieldTags.DISPLAY_NOTE.get(source);
  }

  public String getSortKey() {
  return FieldTags.SORT_KEY.get(source);
  }

  public Number getSizeNumber() {
    return FieldTags.SIZE_NUMBER.getTyped(source);
  }

  public Double getLimitPrice() {
    Number limitPrice = FieldTags.LIMIT_PRICE.getTyped(source);
    // Any numeric type is widened to Double; an absent price gives null.
    return (limitPrice != null) ? limitPrice.doubleValue() : null;
  }

  public String getPreviewText() {
    return FieldTags.PREVIEW_TEXT.get(source);
  }

  public String getExtraField() {
    return FieldTags.EXTRA_FIELD.get(source);
  }
  
  public String getAccountFilter() {
    return FieldTags.ACCOUNT_FILTER.get(source);
  }
  
  public String getContractKey() {
    return FieldTags.CONID_EXCHANGE.get(source);
  }

  public ConidExchange getConidExchange() {
    String contractKey = FieldTags.CONID_EXCHANGE.get(source);
    // A missing or empty contract key gives null, so callers such as getDisplaySymbol must check.
    return (StringUtils.isEmpty(contractKey) ? null : new ConidExchange(contractKey));
  }

  @Override
  public void merge(BaseDataRecord anotherRec) {
    // The other record must be an OrderRecord3, or the cast throws. Its orderId wins only when
    // non-null, while its numeric key is always taken.
    OrderRecord3 newRec = (OrderRecord3) anotherRec;
    // keep the current order id unless the other record carries one
    Long orderId = newRec.orderId;
    if (orderId != null) {
      this.orderId = orderId;
    }
    setNumericKey(anotherRec.getNumericKey());
  }

  public String getCryptoName() {
    return Record.CRYPTO_MODE ? "CRYPTO_PAXOS" :  FieldTags.CRYPTO_NAME.get(source);
  }

  public String getUserKey() {
    return FieldTags.USER_KEY.get(source);
  }
  
  public String getOrCacheAccount() {
    // Caches only while the subscription manager is disabled. An empty result is not kept and is
    // computed again on the next call.
    if (StringUtils.isEmpty(cachedAccount) && ! ConnectionController.getInstance().getSubscriptionManager().isEnabled()) {
      cachedAccount = TextUtils.firstNonEmpty(getFeedName(), FieldTags.USER_KEY.get(source));
    }
    return cachedAccount;
  }

  public String getUnitLabel() {
    return FieldTags.UNIT_LABEL.get(source);
  }

  @Override
  public Long generateKey() {
    return StringUtils.nextId();
  }

  public String getVolume() {
    return FieldTags.VOLUME.get(source);
  }

  public String getExpiryDate() {
    return FieldTags.EXPIRY_DATE.get(source);
  }

  public String getCurrencyOverride() {
    return FieldTags.CURRENCY_OVERRIDE.get(source);
  }

  public Number getStrike() {
    return FieldTags.STRIKE.getTyped(source);
  }

  @Override
  public Long deriveKey(BaseRequest source) {
    return FieldTags.DERIVED_KEY.getTyped(source);
  }

  public String getCachedLabel() {
    return cachedLabel;
  }

  public void setCachedLabel(String s) {
    cachedLabel = s;
  }

  @Override
  public boolean equals(Object o1) {
    if (this == o1) return true;
    if (o1 == null || getClass() != o1.getClass()) return false;

    OrderRecord3 record = (OrderRecord3) o1;

    // equals and hashCode both use getKey, which must be non-null here.
    if (!getKey().equals(record.getKey()))
      return false;

    return true;
  }

  public Long getOrderId() {
    return orderId;
  }

  /** The identity of this record (its key), which tells two orders apart whatever their ids. */
  public Object recordId() {
    return getKey();
  }

  @Override
  public int hashCode() {
    return getKey().hashCode();
  }

  public Integer getRowCount() {
    Integer rowCount = FieldTags.ROW_COUNT.getTyped(source);
    // An absent row count reads as 0.
    return rowCount != null ? rowCount : 0;
  }

  public String getSymbol() {
    return FieldTags.SYMBOL.get(source);
  }

  // The order under the names of the unsupported order sheet.

  /** The order id as text. */
  public String key() {
    return String.valueOf(getOrderId());
  }

  public String symbol() {
    return getSymbol();
  }

  public String secType() {
    return getSecType();
  }

  public String description1() {
    return FieldTags.DESCRIPTION1.get(source);
  }

  public String description2() {
    return FieldTags.DESCRIPTION2.get(source);
  }

  public String description3() {
    return FieldTags.DESCRIPTION3.get(source);
  }

  /** The title of an impact order: the company name. */
  public String impactPrimaryDescription() {
    return FieldTags.COMPANY_NAME.get(source);
  }

  public String descriptionDetails() {
    return FieldTags.DESCRIPTION4.get(source);
  }

  public Character getSide() {
    return FieldTags.SIDE.getTyped(source);
  }

  /** The number of decimals the order's prices show; Integer.MAX_VALUE when the order gives none. */
  public int getPrecision() {
    Integer decimals = FieldTags.DECIMALS.getTyped(source);
    return decimals != null ? decimals : Integer.MAX_VALUE;
  }

  /** The status id of the order (atws.shared.orders.OrderStatus ids). */
  public String statusId() {
    return FieldTags.ORDER_STATUS.get(source);
  }

  public String getStatus() {
    return statusId();
  }

  public String getStatusId() {
    return statusId();
  }

  /** How much of the order has been filled so far. */
  public Double getFilledQty() {
    return FieldTags.CUM_FILL.get(source);
  }

  /** How much of the order has been filled so far, as the backend writes it; null before a fill. */
  public String getFilledQuantity() {
    return FieldTags.CUM_FILL.getString(source);
  }

  /** The order's whole size. */
  public Double getTotalQty() {
    return FieldTags.TOTAL_SIZE.get(source);
  }

  /** The status as the user reads it: the display name of a known status, else the id as sent. */
  public String statusText() {
    String id = statusId();
    OrderStatus status = OrderStatus.getById(id);
    return status != null ? status.getDisplayName() : id;
  }

  /** The order id as text; "0" when the order has none yet. */
  public String getIdString() {
    return orderId != null ? orderId.toString() : "0";
  }

  /** The average fill price as the backend formats it. */
  public String getFillPrice() {
    return FieldTags.AVG_PRICE.get(source);
  }

  /** The average fill price as a number; null without fills. */
  public Number getAvgPrice() {
    return numberOf(getFillPrice());
  }

  /** The time of the order as the backend formats it. */
  public String orderTime() {
    return FieldTags.ORDER_TIME.get(source);
  }

  /** The order's price; null without one. */
  public Number price() {
    return numberOf(FieldTags.PRICE.get(source));
  }

  /** The cash amount of a cash quantity order; null for a share quantity. */
  public Number cashQuantity() {
    return FieldTags.CASH_QUANTITY.getTyped(source);
  }

  public String currency() {
    return FieldTags.CURRENCY.get(source);
  }

  /** The label of the external holder of the position (EXT_POS_HOLDER). */
  public String extPosHolder() {
    return FieldTags.EXT_POS_HOLDER.get(source);
  }

  /** The order's contract trades only through smart routing (SMART_ONLY); null when not sent. */
  public Boolean smartOnly() {
    return FieldTags.SMART_ONLY.getTyped(source);
  }

  /** The combo legs of the order as text (COMBO_LEGS); null for a single contract. */
  public String legsDescription() {
    return FieldTags.COMBO_LEGS.get(source);
  }

  /** The text shown after the order type's name (ORDER_TYPE_SUFFIX); null when none. */
  public String orderTypeSuffix() {
    return FieldTags.ORDER_TYPE_SUFFIX.get(source);
  }

  /** The second (sell) side of a dual order, its quantity and price (SECOND_SIDE_TEXT). */
  public String secondSideText() {
    return FieldTags.SECOND_SIDE_TEXT.get(source);
  }

  /** The direction of the last price's latest tick (LAST_PRICE_TICK): positive up, negative down, 0 none. */
  public int getTickDirection() {
    return FieldTags.LAST_PRICE_TICK.getInt(source);
  }

  public String listingExchange() {
    return FieldTags.LISTING_EXCHANGE.get(source);
  }

  public String account() {
    return FieldTags.ACCOUNT.get(source);
  }

  /** The description the user gave the order (ORDER_CUSTOM_DESCRIPTION); null when none. */
  public String customDescription() {
    return FieldTags.ORDER_CUSTOM_DESCRIPTION.get(source);
  }

  public boolean hasCustomDescription() {
    String text = customDescription();
    return text != null && !text.isEmpty();
  }

  /** The OCA (one cancels all) group of the order; null when it is in none. */
  public String ocaGroupId() {
    return FieldTags.OCA_GROUP_ID.get(source);
  }

  /** The top-level OCA group of the order (the cached label that OrderRowUtils.resolveParentOrderTexts sets); "" before it is known. */
  public String topLevelOcaGroupId() {
    return cachedLabel != null ? cachedLabel : "";
  }

  /** The order's fill as the backend words it (SIZE_AND_FILLS); null when not sent. */
  public String sizeAndFills() {
    return FieldTags.SIZE_AND_FILLS.get(source);
  }

  /** The order's contract as conid@exchange text (see getConidExchange). */
  public String conidExch() {
    return FieldTags.CONID_EXCHANGE.get(source);
  }

  /** The order is an event-trading order (IS_EVENT_TRADING). */
  public boolean isEventTrading() {
    return FieldTags.IS_EVENT_TRADING.isTrue(source);
  }

  /** The order is a futures delivery intent (DELIVERY_INTENT), edited on the delivery intent screen. */
  public boolean isDelivery() {
    return FieldTags.DELIVERY_INTENT.isTrue(source);
  }

  public boolean hasDeliveryIntent() {
    return isDelivery();
  }

  /** The order's price as the backend formats it. */
  public String getPrice() {
    return FieldTags.PRICE.get(source);
  }

  /** The order's market data availability codes (BaseUIUtil.getOrderTypeFromRecord reads them). */
  @Override
  public String getSecondaryTag() {
    return FieldTags.MARKET_DATA_AVAILABILITY.get(source);
  }

  /** The state of the order's prices as market data (BaseUIUtil's type: real time, delayed, frozen, ...). */
  public int getPriceState() {
    return atws.shared.util.BaseUIUtil.getOrderTypeFromRecord(this, FieldTags.MARKET_DATA_AVAILABILITY.get(source), false);
  }

  /** Whether orders are attached to this one (it has child orders). */
  public boolean isParentOrder() {
    String children = FieldTags.CHILDREN_ORDER_IDS.get(source);
    return children != null && !children.trim().isEmpty();
  }

  public String getAskPrice() {
    return FieldTags.ASK_PRICE.get(source);
  }

  public String getBidPrice() {
    return FieldTags.BID_PRICE.get(source);
  }

  /** The status of the order (see getStatus). */
  public String orderStatus() {
    return getStatus();
  }

  private static Number numberOf(String text) {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    try {
      return Double.valueOf(text.replace(",", "").trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** The id of the parent order of a child (attached) order; null for a parent or single order. */
  public String getParentOrderId() {
    return FieldTags.PARENT_ORDER_ID.get(source);
  }

  /** The order may be modified: the server did not mark it NOT_EDITABLE. */
  public boolean isModifiable() {
    return !Boolean.TRUE.equals(FieldTags.NOT_EDITABLE.getTyped(source));
  }

  /** Whether the order allows the exit strategy tool; an order that does not say allows it. */
  public boolean getAction() {
    Boolean allowed = FieldTags.EXIT_STRATEGY_TOOL_AVAILABILITY.getTyped(source);
    return allowed == null || allowed;
  }

  public String getLastPrice() {
    return FieldTags.LAST_PRICE.get(source);
  }

  /** The order type as the backend names it for display; null where it sends only the code. */
  public String getOrderTypeText() {
    return FieldTags.ORDER_TYPES.get(source);
  }

  public String getOrderTypeCode() {
    return FieldTags.ORDER_TYPE.get(source);
  }

  public String getSecType() {
    return FieldTags.SEC_TYPE.get(source);
  }

  public String getExchange() {
    return FieldTags.EXCHANGE.get(source);
  }

  public String getOrderType() {
    return getOrderTypeCode();
  }

  public String getOrderRef() {
    return FieldTags.ORDER_REF.get(source);
  }

  /** The OCA group of the order; orders of one group share it. */
  public String getGroupId() {
    return FieldTags.OCA_GROUP_ID.get(source);
  }

  /** The value of the order's field whose tag the cell shows (a web app column's tag, OrderRow.formatCell). */
  public String getCellValue(int cell) {
    Object field = source != null ? source.findField(cell) : null;
    return field != null ? messages.FixField.textOf(field) : null;
  }
}
