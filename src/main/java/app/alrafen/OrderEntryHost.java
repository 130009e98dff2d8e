package app.alrafen;

import android.app.Dialog;

import atws.shared.activity.orders.OrderSubmitCallback;

import orders.OrderRulesResponse;

/**
 * Host interface for the order entry.
 */
public interface OrderEntryHost
{
  /**
   * Get the current price as a double.
   * @return the price
   */
  double getCurrentPrice();

  /**
   * Try to actually send the order.
   * @param id the id of the order
   * @param price the price to use
   */
  void requestOrder(Long id, double price);

  /**
   * Get the order handler associated
   * with the host.
   * @return the handler
   */
  OrderSubmitCallback getMessageHandler();

  /**
   * Get the currently open dialog.
   * @return the dialog
   */
  Dialog getDialog();

  /**
   * Get the order rules to use for this order.
   * @return the order rules
   */
  OrderRulesResponse getOrderRules();
  
  /**
   * Set the target price to use from the dialog.
   * @param price the price
   */
  void setPrice(double price);
  
  /**
   * Clear the fields in the dialog on the host UI.
   */
  void clearInput();
  
  /**
   * Get the current dialog that displays
   * error information.
   * @return the dialog -- null if none
   */
  Dialog getErrorDialog();

  /**
   * Check if the particular price is valid for this particular order.
   * @param price
   * @return true if valid; false otherwise
   */
  boolean isPriceValid(double price);

}
