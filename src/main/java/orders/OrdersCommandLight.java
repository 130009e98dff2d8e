/*
 * Subscriber that wraps each incoming message in a RowDescriptor and hands it to its callback's
 * onOrder, and passes error texts straight to onError.
 */
package orders;

import messages.FixMessage;
import subscriber.AllocationStateStore;
import subscription.BaseSubscriber;
import subscription.Subscriber;

public class OrdersCommandLight extends BaseSubscriber implements Subscriber, AllocationStateStore {

  public static int counter = 0;
  public final OrderCallback processor;
  public final String commandId;

  /**
   * Returns the counter's current value before incrementing it: the first call gives "0" and the
   * next gives "1".
   */
  public static String nextId() {
    return Integer.toString(counter++);
  }

  public OrdersCommandLight(OrderCallback processor, String id) {
    this.processor = processor;
    this.commandId = id;
  }

  @Override
  public void onError(String errorMessage) {
    processor.onError(errorMessage);
  }

  @Override
  public void onMessage(FixMessage message) {
    processor.onOrder(new RowDescriptor(message));
  }

  public OrderCallback getProcessor() {
    return processor;
  }

  public String getCommandId() {
    return commandId;
  }

  @Override
  public String toString() {
    return "OrdersCommandLight[" + hashCode() + ", processor=" + processor + "]";
  }
}
