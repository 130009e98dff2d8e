package app.alrafen;

import orders.OrderTypeToken;

/**
 * Convenience class to encapsulate an order type so that there
 * is some control over how the order type is retrieved and set.
 */
public class OrderTypeItem
{
  public OrderTypeToken orderType;
  
  /**
   * Constructor
   * @param type the order type
   */
  public OrderTypeItem (OrderTypeToken type)
  {
    orderType = type;
  }

  /**
   * Returns the order type.
   * @return the type
   */
  public OrderTypeToken getOrderType ()
  {
    return orderType;
  }
  
  /**
   * Return the order type's name as a String.
   * @return the name
   */
  @Override
  public String toString ()
  {
    // Displaying this item shows the type's name. A null orderType throws NullPointerException
    // here.
    return orderType.getName();
  }
  
}
