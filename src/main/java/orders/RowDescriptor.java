package orders;

import app.tagging.FieldTags;

import java.util.ArrayList;
import java.util.List;

import messages.FixMessage;

public class RowDescriptor {
 public final boolean hasParent;
 public final List orders = new ArrayList();
 public boolean isParent(){
  return hasParent;
 }
 public RowDescriptor(FixMessage update){
  // True when FieldTags.PARENT_LOOKUP finds an entry for the message id; set once, at
  // construction.
  hasParent =  FieldTags.PARENT_LOOKUP.lookup(update.getId())!=null;
  addOrders(update);
 }
 public List getOrders() {
  return orders;
 }
 /**
  * Appends rather than replaces, so each later call adds rows from another message, while
  * hasParent still reflects only the first.
  */
 public void addOrders(FixMessage update) {
  this.orders.addAll(TableRowDecoration.parseOrders(update));
 }
}
