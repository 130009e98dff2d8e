/*
 * A raw list of OrderRule elements, searched by token identity.
 */
package orders;

import java.util.ArrayList;

public class OrderList extends ArrayList{
 /**
  * The name is first turned into a token by OrderTypeToken.findByCode.
  */
 public OrderRule findByTypeName(String name){
  return findByToken(OrderTypeToken.findByCode(name));
 }
 /**
  * Compares with ==, so the first rule holding the same token instance wins and no match gives
  * null. A null token matches a rule whose getToken() is null.
  */
 public OrderRule findByToken(OrderTypeToken token){
  for(Object o : this){
   OrderRule or = (OrderRule)o;
   if(or.getToken()==token)
    return or;
  }
  return null;
 }
}
