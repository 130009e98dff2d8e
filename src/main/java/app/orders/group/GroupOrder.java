/*
 * Holds one order of a one-cancels-another group: fixed identity fields (id, contract, optional
 * alternate contract, order data, order, and whether it is the group's parent) plus volatile
 * display strings that can be set later from any thread. The two factories fix the parent flag,
 * and the parent factory leaves the alternate contract null. equals and hashCode use only the id,
 * main contract, order data, order and parent flag. Two instances that differ only in alternate
 * contract or in any display text therefore count as equal, and OcaGroup uses this to decide
 * whether a stored order is replaced.
 */
package app.orders.group;

import atws.shared.activity.orders.OrderDataParcelable;

import java.util.Objects;

import app.contract.select.ContractSelectedParcelable;

import orders.Order;

@SuppressWarnings("unused")
public class GroupOrder{
  /**
   * Key under which OcaGroup stores child orders and looks them up.
   */
  public final String                    orderId;
  public final ContractSelectedParcelable contract;
  public final ContractSelectedParcelable altContract;
  public final OrderDataParcelable       orderData;
  /**
   * The order object; getOrderType and getOrderParams both return this same reference.
   */
  public final Order                     orderType;
  public final boolean                   parent;


  /**
   * The mutable display fields are volatile so that a write on one thread is visible to readers on
   * another; none of them take part in equality.
   */
  public volatile String warning;
  
  public volatile String statusMessage;
  public volatile String symbol;
  public volatile String exchange;
  public volatile String lastPrice;
  public volatile String timeInForce;
  public volatile String comment;

  /**
   * Stores the references as given, with no copying or null checks; equals relies on
   * Objects.equals, which tolerates null fields.
   */
  public GroupOrder(String id,
      ContractSelectedParcelable contract,
      ContractSelectedParcelable altContract,
      OrderDataParcelable orderData,
      Order orderType,
      boolean parent) {
    this.orderId      = id;
    this.contract     = contract;
    this.altContract  = altContract;
    this.orderData    = orderData;
    this.orderType    = orderType;
    this.parent       = parent;
  }

  /**
   * Child orders always have the parent flag false, which OcaGroup.addChildOrder requires.
   */
  public static GroupOrder createChildOrder(String id,
      ContractSelectedParcelable contract,
      ContractSelectedParcelable altContract,
      OrderDataParcelable orderData,
      Order orderType) {

    return new GroupOrder(
        id,
        contract,
        altContract,
        orderData,
        orderType,
        false);
  }

  /**
   * Parent orders carry no alternate contract.
   */
  public static GroupOrder createParentOrder(String id,
      ContractSelectedParcelable contract,
      OrderDataParcelable orderData,
      Order orderType) {

    return new GroupOrder(
        id,
        contract,
        null,
        orderData,
        orderType,
        true);
  }

  public ContractSelectedParcelable getContract() {
    return contract;
  }

  public Order getOrderType() {
    return orderType;
  }

  /** The order as it is sent, for its preview (flags.OrderPreviewRequest.create). */
  public Order getOrderParams() {
    return orderType;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GroupOrder that = (GroupOrder) o;
    return parent == that.parent &&
        Objects.equals(orderId, that.orderId) &&
        Objects.equals(contract, that.contract) &&
        Objects.equals(orderData, that.orderData) &&
        Objects.equals(orderType, that.orderType);
  }

  /**
   * Plain volatile write with no locking, so the last writer wins.
   */
  public void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }

  public String getComment() {
    return comment;
  }

  /**
   * Hashes the same five fields that equals compares, so equal orders share a hash code.
   */
  @Override public int hashCode() {
    return Objects.hash(orderId, contract, orderData, orderType, parent);
  }

  public boolean isParent() {
    return parent;
  }

  public String getOrderId() {
    return orderId;
  }

  /** The local id of the order in its group, as getOrderId(). */
  public String localOrderId() {
    return getOrderId();
  }

  public OrderDataParcelable getOrderData() {
    return orderData;
  }

  public ContractSelectedParcelable getAltContract() {
    return altContract;
  }

  public String getWarning() {
    return warning;
  }

  public void setWarning(String warning) {
    this.warning = warning;
  }

  public String getSymbol() {
    return symbol;
  }

  public void setSymbol(String symbol) {
    this.symbol = symbol;
  }

  public String getExchange() {
    return exchange;
  }

  public void setExchange(String exchange) {
    this.exchange = exchange;
  }

  public String getLastPrice() {
    return lastPrice;
  }

  public void setLastPrice(String lastPrice) {
    this.lastPrice = lastPrice;
  }

  public String getTimeInForce() {
    return timeInForce;
  }

  public void setTimeInForce(String timeInForce) {
    this.timeInForce = timeInForce;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }
}
