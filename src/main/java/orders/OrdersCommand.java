/*
 * Subscriber for the "orders" command that passes messages and errors to its callback through
 * OrdersCommandLight, with a null command id.
 */
package orders;

import subscription.QuoteCallback;

public class OrdersCommand extends OrdersCommandLight implements QuoteCallback {

  public OrdersCommand(OrderCallback processor) {
    super(processor, null);
  }

  @Override
  public String toString() {
    return "OrdersCommand[" + hashCode() + ", processor=" + getProcessor() + "]";
  }

  @Override
  public String getCommandName() {
    return "orders";
  }
}
