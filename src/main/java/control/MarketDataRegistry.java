/*
 * Keeps market-data records indexed two ways, by a composite request key and by server id, and
 * turns them into MarketRequest objects. getOrCreateRecord is the single place that adds records,
 * and it inserts into both maps under one lock. processMarketDataMessage routes each incoming
 * server-id sub-message to its record and either wipes the record's data or applies the update to
 * it. resetAll and unsubscribeAll walk every record by key.
 */
package control;

import text.StringUtils;
import app.marketdata.MarketDataFlags;
import app.marketdata.MarketDataRequestMessage;
import messages.BaseRequest;
import messages.FieldDataFactory;
import app.contracts.ConidExchange;
import mktdata.MarketRequest;
import app.tagging.FieldTags;
import utils.Logger2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarketDataRegistry {
   /**
    * Parses a spec of the form tag:name/value,name/value and stores the pairs, in order, under the
    * tag. Example: "Q:a/1,b/2" yields tag Q with {a=1, b=2}; "Q:" splits to one element and is
    * ignored, while "Q:x" stores an empty spec. Pairs lacking a slash or with an empty side are
    * dropped, and anything after a second colon or slash is ignored.
    */
   public static void loadMarketDataSpec(String param) {
      if (StringUtils.isNotEmpty(param)) {
         String[] arr = param.split(":");
         if (arr.length > 1) {
            String tagName = arr[0];
            String tagValue = arr[1];
            Map spec = new LinkedHashMap();
            String[] arr1 = tagValue.split(",");

            for (String temp : arr1) {
               String[] pair = temp.split("/");
               if (pair.length > 1) {
                  String fieldName = pair[0];
                  String fieldValue = pair[1];
                  if (StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(fieldValue)) {
                     spec.put(fieldName, fieldValue);
                  }
               }
            }

            Application2.instance().putMarketDataSpec(tagName, spec);
         }
      }
   }

   /**
    * Guards only record creation; lookups go straight to the concurrent maps.
    */
   public final Object lock = new Object();

   /**
    * Both maps hold the same Record objects, which getOrCreateRecord adds to both together.
    */
   public final Map recordsByKey = new ConcurrentHashMap();
   public final Map recordsByServerId = new ConcurrentHashMap();

   public void resetAll(boolean request) {
      Iterator it = this.recordsByKey.values().iterator();

      while(it.hasNext()) {
         Record r = (Record)it.next();
         r.wipeMarketData(request);
      }

   }

   public void unsubscribeAll() {
      Iterator it = this.recordsByKey.values().iterator();

      while(it.hasNext()) {
         Record r = (Record)it.next();
         r.unsubscribe();
      }

   }

   /**
    * Returns at most one request: the record's existing one, or a new one built from its request
    * spec with default flags and its delayed setting. The list is empty when the record has no
    * request and an empty spec, or when the server id is unknown, which is logged as an error.
    */
   public List getRequestsByServerId(String key) {
      List list = new ArrayList();
      Record r = (Record)this.recordsByServerId.get(key);
      if (r != null) {
         MarketRequest tempReq = r.getMarketRequest();
         if (tempReq != null) {
            list.add(tempReq);
         } else if (StringUtils.isNotEmpty(r.getRequestSpec())) {
            MarketRequest newReq = new MarketRequest(key, r.getRequestSpec(), MarketDataFlags.DEFAULT, null, null, r.getRequestOptions());
            newReq.setDelayed(r.isDelayed());
            list.add(newReq);
         }
      } else {
         Logger2.error("Unable to find record serverId for add mkt data:" + key);
      }

      return list;
   }

   /**
    * Works on the given records, not on this registry's maps. When a record already has a request,
    * that same object gets its reference overwritten with ce's key, or with null when ce is null.
    */
   public List buildRequests(List list, ConidExchange ce) {
      List requests = new ArrayList();
      Iterator it = list.iterator();

      while(it.hasNext()) {
         Record r = (Record)it.next();
         MarketRequest mreq = r.getMarketRequest();
         if (mreq == null) {
            mreq = new MarketRequest(r.getServerId(), r.getRequestSpec(), MarketDataFlags.DEFAULT, null, null, r.getRequestOptions());
         }

         mreq.setReference(ce != null ? ce.getKey() : null);
         requests.add(mreq);
      }

      return requests;
   }

   /**
    * Collects only records that already hold a request; unlike getRequestsByServerId it builds
    * none from a spec.
    */
   public List getAllRequests() {
      List requests = new ArrayList();
      Iterator it = this.recordsByKey.values().iterator();

      while(it.hasNext()) {
         Record r = (Record)it.next();
         MarketRequest tempReq = r.getMarketRequest();
         if (tempReq != null) {
            requests.add(tempReq);
         }
      }

      return requests;
   }

   public Record createRecord(ConidExchange ce) {
      return new Record(ce);
   }

   /**
    * Example: conid 123 with a related alternative whose key is K and request r gives the key
    * "123|K:r". An unrelated or null alternative gives ce.getKey() + ":r", and an empty request
    * adds no suffix. The same contract asked for with different suffixes therefore gets separate
    * records.
    */
   public Record getOrCreateRecord(ConidExchange ce, ConidExchange alternative, String request) {
      String key;
      if (alternative != null && alternative.isRelatedTo(ce)) {
         key = Integer.toString(ce.getConid()) + "|" + alternative.getKey();
      } else {
         key = ce.getKey();
      }

      if (StringUtils.isNotEmpty(request)) {
         key = key + ":" + request;
      }

      Record record = (Record)this.recordsByKey.get(key);
      if (record == null) {
         // checked again under the lock so that a record is created only once per key
         synchronized(this.lock) {
            record = (Record)this.recordsByKey.get(key);
            if (record == null) {
               record = this.createRecord(ce);
               record.setRequestSuffix(request);
               record.setAlternative(alternative);
               this.recordsByKey.put(key, record);
               this.recordsByServerId.put(record.getServerId(), record);
            }
         }
      }

      return record;
   }

   /** The security type of the contract, as its record knows it when asked. */
   public java.util.function.Supplier<app.contracts.SecType> resolve(ConidExchange ce, ConidExchange alternative, String request) {
      // The method reference binds this record now but calls secTypeObj on each get, so the
      // supplier reflects later changes to the record.
      final Record record = getOrCreateRecord(ce, alternative, request);
      return record::secTypeObj;
   }

   public Record getRecordByServerId(String key) {
      return (Record)this.recordsByServerId.get(key);
   }

   public void processMarketDataMessage(MarketDataRequestMessage newMsg) {
      // Splits the message into one sub-request per server id tag.
      List reqs = FieldDataFactory.subMessages(FieldTags.SERVER_ID.getId(), newMsg);
      int len = reqs.size();

      for(int i = 0; i < len; ++i) {
         BaseRequest r = (BaseRequest)reqs.get(i);
         String key = FieldTags.SERVER_ID.getString(r);
         if (StringUtils.isNotEmpty(key)) {
            // The spec is registered before the record lookup, so it is stored even when no record
            // matches.
            loadMarketDataSpec(FieldTags.MARKET_DATA_SPEC.getString(r));
            Record record = (Record)this.recordsByServerId.get(key);
            // The lookup tries this registry, then the application's main registry, then its
            // secondary one; a server id unknown to all three is skipped without logging.
            if (record == null) {
               Application2 app = Application2.instance();
               record = app.marketDataRegistry().getRecordByServerId(key);
               if (record == null) {
                  record = app.secondaryMarketDataRegistry().getRecordByServerId(key);
               }
            }

            if (record != null) {
               Boolean wipeMktData = FieldTags.WIPE_MARKET_DATA.getBoolean(r);
               // Only a quote stream is wiped, with false passed to wipeMarketData; a snapshot
               // record is left as is and a warning is logged.
               if (wipeMktData != null && wipeMktData) {
                  if (SubscriptionManager.isQuoteStream(record)) {
                     Logger2.info("wipe market data requested for (serverId=" + record.getServerId() + ") " + record);
                     record.wipeMarketData(false);
                  } else {
                     Logger2.warning("wipe market data ignored for snapshot(serverId=" + record.getServerId() + ") for " + record);
                  }
               } else {
                  // Each sub-request gets its own change set for processUpdate.
                  MktDataChangesSet updates = new MktDataChangesSet();
                  record.processUpdate(r, updates);
               }
            }
         }
      }

   }
}
