/*
 * Wraps one PushMessage as a table row. Hiding the row marks its message read through the handler,
 * and the row's text forms all come from the message's toString.
 */
package app.push2;

import com.ibpush.service.PushMessage;

import model2.ColumnModelBase;

public class PushTableRow extends ColumnModelBase {
  public final PushMessage message;

  public PushTableRow(PushMessage pushMessage) {
    this.message = pushMessage;
  }

  @Override
  public void setHidden(boolean z) {
    // Only hiding dismisses; unhiding does not make the message unread again.
    super.setHidden(z);
    if (z) {
      PushMessageHandler.getInstance().dismiss(this.message);
    }
  }

  @Override
  public Object getMaxSize() {
    return selectNext();
  }

  @Override
  public String selectNext() {
    return this.message.toString();
  }

  public PushMessage getMessage() {
    return this.message;
  }

  @Override
  public String toString() {
    return this.message.toString();
  }
}
