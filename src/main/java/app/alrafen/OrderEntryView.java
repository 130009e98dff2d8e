package app.alrafen;

import atws.shared.activity.orders.OrderSubmitCallback;

import orders.OrderRulesResponse;

/**
 * This is the interface for the order entry view.
 */
public interface OrderEntryView {

  /**
   * Refresh the view.
   */
  void refresh();

  /**
   * Clear the fields on the view.
   */
  void clearInput();

  /**
   * Check if the given price is valid for the view.
   * @param price to check
   * @return true if valid; false otherwise
   */
  boolean isPriceValid(double price);
  
  /**
   * Get the order submit callback for this view.
   * @return the handler
   */
  OrderSubmitCallback getMessageHandler();

  /**
   * Get the order rules for this view.
   * @return the order rules
   */
  OrderRulesResponse getOrderRules();

}
