/*
 * Base command that passes itself to TableRowDecoration.registerField once its parent constructor
 * has run.
 */
package orders;

import app.tagging.FieldTags;
import utils.BaseCommand;

public class OrderCommandBase extends BaseCommand {
  public OrderCommandBase(String orderId, FieldTags.FieldTagType nameKey) {
    super(orderId, nameKey);
    TableRowDecoration.registerField(this);
  }
}
