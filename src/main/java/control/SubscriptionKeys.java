/*
 * Keeps one process-wide set of subscription keys, backed by a ConcurrentHashMap, which ignores
 * duplicates and rejects null.
 */
package control;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import text.StringUtils;
import utils.Logger2;

public abstract class SubscriptionKeys {
   public static final Set subscribedKeys = Collections.newSetFromMap(new ConcurrentHashMap());

   /**
    * Null or empty keys are skipped and give false; otherwise the result is true only when the key
    * was not already present.
    */
   public static boolean addKey(String key) {
      return StringUtils.isNotEmpty(key) ? subscribedKeys.add(key) : false;
   }

   public static void addAllKeys(List keys) {
      if (!Logger2.isEmpty(keys)) {
         Iterator it = keys.iterator();

         while(it.hasNext()) {
            String key = (String)it.next();
            addKey(key);
         }

      }
   }

   /**
    * A null key throws, because the backing ConcurrentHashMap does not accept null lookups.
    */
   public static boolean containsKey(String key) {
      return subscribedKeys.contains(key);
   }
}
