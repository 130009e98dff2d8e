/*
 * Keeps one process-wide one-cancels-another group in two states: an edited state (parent order,
 * child orders mapped by id in insertion order, and group type) and an active copy of the children
 * and the type. Edits go through setParentOrder, addChildOrder, removeChildOrder and setGroupType.
 * commitChanges copies the edited children and type into the active copy, and isSynced reports
 * whether the two still match. Setting a parent with the same id reloads the edited state from the
 * active copy, while a parent with a different id resets everything to the default type.
 */
package app.orders.group;

import atws.activity.orders.oca.OneCancelsAnotherGroupType;

import text.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class OcaGroup {
  public static OcaGroup instance;
  public GroupOrder parentOrder  = null;


  public final LinkedHashMap<String, GroupOrder> childOrders = new LinkedHashMap<>();
  public OneCancelsAnotherGroupType      groupType    = defaultGroupType();

  public final LinkedHashMap<String, GroupOrder> activeChildOrders = new LinkedHashMap<>();
  public OneCancelsAnotherGroupType      activeGroupType    = defaultGroupType();

  public static OcaGroup getInstance() {
    if(instance == null) {
      instance = new OcaGroup();
    }

    return instance;
  }

  /**
   * A parent must be set first, and parent orders are rejected. An order equal to the one already
   * stored under its id is not put again; a changed one replaces it in place, keeping its position
   * in the iteration order.
   */
  public void addChildOrder(GroupOrder groupOrder) {
    if (parentOrder == null) {
      throw new IllegalArgumentException("Can't add order if group is empty");
    }

    if (groupOrder.isParent()) {
      throw new IllegalArgumentException("Trying to add parent OCA order as a child");
    }

    if (!groupOrder.equals(childOrders.get(groupOrder.getOrderId()))) {
      childOrders.put(groupOrder.getOrderId(), groupOrder);
    }
  }

  public final List<GroupOrder> getChildOrderList() {
    return new ArrayList<>(childOrders.values());
  }
  
  
  /**
   * Clears only when a parent exists and its id differs from the given one; passing null while a
   * parent is set also clears.
   */
  public void clearIfParentChanged(String parentOrderId) {
    if (parentOrder != null && !parentOrder.getOrderId().equals(parentOrderId)) {
      clearAll();
    }
  }

  public void clearAll() {
    parentOrder = null;
    childOrders.clear();
    activeChildOrders.clear();
  }

  public final OneCancelsAnotherGroupType defaultGroupType() {
    return OneCancelsAnotherGroupType.CancelOnFillWBlock;
  }

  
  public GroupOrder getChildOrder(String id) {
    return childOrders.get(id);
  }

  public OneCancelsAnotherGroupType getGroupType() {
    return groupType;
  }

  public void setGroupType(OneCancelsAnotherGroupType groupType) {
    this.groupType = groupType;
  }

  /**
   * Group types are compared by identity, and the child maps by entry equality using
   * GroupOrder.equals, with entry order ignored.
   */
  public boolean isSynced() {
    return activeGroupType == getGroupType() && activeChildOrders.equals(childOrders);
  }

  /**
   * Returns an empty list when no parent is set, even if the child maps still hold entries.
   * Otherwise the parent comes first, followed by the children in insertion order.
   */
  public List<GroupOrder> getAllOrders() {
    ArrayList<GroupOrder> orders = new ArrayList<>();
    if (parentOrder != null) {
      orders.add(parentOrder);
      orders.addAll(getChildOrderList());
    }
    return orders;
  }

  /** The orders of the group, as getAllOrders. */
  public List<GroupOrder> orders() {
    return getAllOrders();
  }

  public GroupOrder getParentOrder() {
    return parentOrder;
  }

  /**
   * Removing the last child resets the edited type to the default; the active type is left
   * unchanged.
   */
  public void removeChildOrder(String orderId) {
    childOrders.remove(orderId);
    if (childOrders.isEmpty()) {
      setGroupType(defaultGroupType());
    }
  }

  public final boolean isSameParent(GroupOrder parent) {
    return parentOrder != null && StringUtils.isEqual(parent.getOrderId(), parentOrder.getOrderId());
  }

  public void commitChanges() {
    activeChildOrders.clear();
    activeChildOrders.putAll(childOrders);
    activeGroupType = groupType;
  }

  public OneCancelsAnotherGroupType getActiveGroupType() {
    return activeGroupType;
  }

  public List<GroupOrder> getActiveChildOrders() {
    return new ArrayList<>(activeChildOrders.values());
  }

  /**
   * For the same parent id, a differing newer object replaces the stored one, and uncommitted
   * child edits are dropped by reloading the active children and type. For a different id, both
   * maps are cleared and both types are reset to the default before the new parent is stored.
   */
  public void setParentOrder(GroupOrder parent) {
    if (isSameParent(parent)) {
      if (!parent.equals(parentOrder)) {
        parentOrder = parent;
      }
      
      childOrders.clear();
      childOrders.putAll(activeChildOrders);
      groupType = activeGroupType;

    } else {
      clearAll();
      groupType = activeGroupType = defaultGroupType();
      parentOrder = parent;
    }
  }

  /**
   * For the same id, only swaps in a differing parent object and leaves children and types as they
   * are; a parent with a different id is ignored.
   */
  public void updateParentOrder(GroupOrder parent) {
    if (isSameParent(parent) && !parent.equals(parentOrder)) {
      parentOrder = parent;
    }
  }
}
