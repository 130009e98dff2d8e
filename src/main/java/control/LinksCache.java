/*
 * Caches link lists by type name and hands them to callbacks, sending a request through
 * Application2 when an entry is missing. A single shared instance is created lazily. On a cache
 * hit the callback receives the whole map, not just the requested list.
 */
package control;

import atws.shared.util.BaseUIUtil;
import app.links.LinkItem;
import app.links.LinksCallback;
import app.links.LinksRequest;
import app.links.LinksRequestCommand;
import utils.Logger2;
import melneno.RestWebAppType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LinksCache {
   /**
    * Maps a type code name to its list of LinkItem. getLinks hands out this live map itself, and
    * being a ConcurrentHashMap it tolerates concurrent reads, writes and clear.
    */
   public final Map linksByType = new ConcurrentHashMap();
   public static final Object instanceLock = new Object();
   public static LinksCache instance;

   /**
    * Returns the first item of the list stored under mi, or null when there is no list or it is
    * empty. An IndexOutOfBoundsException from a list emptied between the size check and get is
    * swallowed, leaving null.
    */
   public static LinkItem firstLink(String mi, Map map) {
      List list = (List)map.get(mi);
      LinkItem link = null;

      if (list != null) {
         try {
            link = list.size() != 0 ? (LinkItem)list.get(0) : null;
         } catch (IndexOutOfBoundsException e) {
         }
      }

      return link;
   }

   public static LinkItem firstLinkForType(RestWebAppType type, Map map) {
      return firstLink(type.codeName(), map);
   }

   public static LinksCache instance() {
      return getInstance();
   }

   /**
    * Reads the field without locking first, then checks again inside instanceLock so that two
    * racing callers cannot each build an instance.
    */
   public static LinksCache getInstance() {
      if (instance != null) {
         return instance;
      } else {
         synchronized(instanceLock) {
            if (instance == null) {
               instance = new LinksCache();
            }
         }

         return instance;
      }
   }

   public Map<String, List<LinkItem>> getLinks() {
      return this.linksByType;
   }

   public void clear() {
      this.linksByType.clear();
   }

   public LinkItem getFirstLink(String type) {
      return firstLink(type, this.linksByType);
   }

   public void requestLinks(String mi, LinksCallback callback) {
      this.requestLinks(mi, false, callback);
   }

   /**
    * A non-empty cached list is delivered at once without a request, whatever nocache says;
    * nocache only reaches the LinksRequest sent on a miss.
    */
   public void requestLinks(String mi, boolean nocache, LinksCallback callback) {
      List links = (List)this.linksByType.get(mi);
      if (!Logger2.isEmpty(links)) {
         callback.deliver(this.linksByType);
         if (Logger2.isDebugEnabled()) {
            Logger2.debug(BaseUIUtil.prepareForLog(String.format("LinksCache.requestLinks: type=\"%s\" using from cache \"%s\"", mi, links)));
         }
      } else {
         Application2.instance().sendMessage(LinksRequest.forPartitionSuffixed(mi, nocache), new LinksRequestCommand(callback));
      }

   }

   public void requestLinksForType(RestWebAppType type, LinksCallback callback) {
      this.requestLinks(type.codeName(), callback);
   }

   public void requestLinks(RestWebAppType type, LinksCallback callback) {
      requestLinksForType(type, callback);
   }

   /**
    * Stops at the first name not yet in the map, then requests every name in mis, not only the
    * missing ones. If all are present, or mis is empty, the map is delivered at once. Unlike
    * requestLinks, a key holding an empty list counts as present here. Example: with A cached and
    * B not, mis [A, B] sends one request for both.
    */
   public void requestLinksIfMissing(List mis, LinksCallback callback) {
      Iterator it = mis.iterator();

      String mi;
      do {
         if (!it.hasNext()) {
            callback.deliver(this.linksByType);
            return;
         }

         mi = (String)it.next();
      } while(this.linksByType.containsKey(mi));

      Application2.instance().sendMessage(LinksRequest.forPartitions(mis), new LinksRequestCommand(callback));
   }
}
