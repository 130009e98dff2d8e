package atws.shared.activity.orders;

/**
 * Order size listener.
 */
public interface OrderSizeListener {
  /**
   * Sets the new order size
   *
   * @param size - order size
   */
  void setOrderSize(double size);
}
