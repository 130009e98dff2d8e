/*
 * Caches contract clarification results and hands them to the callers waiting on them. statuses
 * maps a request id to a result, to the CLARIFICATION_REQUESTED marker while pending, or to null
 * after a failure or reset; waiters maps a shorter key to weak references to ClarificationWaiter
 * objects. The first requestClarification for an id marks it pending, registers the waiter and
 * sends the request through ConnectionController with the stored timestamp. The reply handler then
 * records the outcome and notifies the waiters holding that id. Later calls are answered from
 * statuses or join the waiter list, and resetStatus and clear undo this state.
 */
package app.clarification;

import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import atws.shared.util.BaseUIUtil;

import control.ConnectionController;
import control.Side;

import crypto.ContractClarificationOrigin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.contracts.ConidExchange;

import orders.OrderRule;
import orders.TimeInForce;

import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;

import utils.ListUtils;
import utils.Logger2;

public final class ClarificationCache {
    /**
     * Filled lazily by getInstance without locking; it is public and not final, so any code can
     * replace it or set it to null.
     */
    public static ClarificationCache m_inst;



    /**
     * Clarification results keyed by request id: CLARIFICATION_REQUESTED while a request is pending,
     * null once it has failed or been reset.
     */
    public final Map statuses;
    /**
     * Weak references to the waiters of each contract key.
     */
    public final Map waiters;

    /**
     * Appends two things to buildKey's result: the order rule's token key, unless the rule is null
     * or default, and the time in force's toString, unless it is null. With neither, the request
     * id equals the key. Only in that case do resetStatus's exact-key branch and its stored
     * timestamp line up with a request id.
     */
    public final String requestKey(String symbol, ContractClarificationOrigin origin, Side side, ConidExchange routeTo, OrderRule orderRule, TimeInForce timeInForce)
    {
        String key = buildKey(symbol, origin, side, routeTo);
        if(!OrderRule.isNullOrDefault(orderRule))
            key = key + orderRule.getToken().getKey();
        if(timeInForce != null)
            key += timeInForce;
        return key;
    }

  
    /**
     * Tests the referent by identity, so a cleared reference gives null and never matches a live
     * waiter; isHeldBy below does exactly the same.
     */
    public static boolean isReferencedBy(ClarificationWaiter clarificationwaiter, WeakReference weakreference)
    {
        return clarificationwaiter == weakreference.get();
    }
    
    public static boolean isHeldBy(ClarificationWaiter clarificationwaiter, WeakReference weakreference)
    {
        return clarificationwaiter == weakreference.get();
    }

    public boolean isAllowed(String symbol, ContractClarificationOrigin origin)
    {
        return isAllowedFor(symbol, origin, Side.none, null, null, null);
    }

    /**
     * Returns true when the request id has no entry, or has a non-null one, which includes the
     * pending CLARIFICATION_REQUESTED marker. Returns false only when the entry exists and holds
     * null, which happens after a failure or resetStatus.
     */
    public boolean isAllowedFor(String symbol, ContractClarificationOrigin origin, Side side, OrderRule orderRule, ConidExchange routeTo, TimeInForce timeInForce)
    {
        String requestId = requestKey(symbol, origin, side, routeTo, orderRule, timeInForce);
        return (!statuses.containsKey(requestId) || statuses.get(requestId) != null);
    }

    /**
     * Clears by key, not by request id. An exact match is set to null; otherwise every entry whose
     * id starts with the key is set to null, which covers ids that add an order rule token or a
     * time in force. Only existing keys are overwritten, so the HashMap is not structurally
     * changed during the entrySet loop.
     */
    public void resetStatus(String symbol, ContractClarificationOrigin origin, Side side, ConidExchange routeTo) {
        String key = buildKey(symbol, origin, side, routeTo);
        if (statuses.containsKey(key)) {
            statuses.put(key, null);
        } else {
            for (Object o : statuses.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                if (((String) entry.getKey()).startsWith(key)) {
                    statuses.put((String) entry.getKey(), null);
                }
            }
        }
        //update Persistent Storage
        PersistentStorage persistentStorage = UserPersistentStorage.getInstance();
        if (persistentStorage != null) {
            JSONObject timestamps = getTimestamps(persistentStorage);
            try {
                // The reset time, in milliseconds, is stored under the key and the whole JSON is
                // saved back; requestClarification later reads this JSON by request id.
                timestamps.put(key, System.currentTimeMillis());
            } catch (JSONException e) {
                Logger2.logError("Error during adding new timestamp.", e);
            }
            persistentStorage.setContractClarificationTimeStamp(timestamps.toString());
        }

    }

    /**
     * Parses the stored string once and keeps the result in timestamps. Later calls return that
     * object, even when given another storage argument, until clear() sets it to null. An empty or
     * unparsable stored string gives an empty JSONObject.
     */
    public final JSONObject getTimestamps(PersistentStorage persistentstorage)
    {
        if(timestamps != null)
            return timestamps;
        String stored = persistentstorage.contractClarificationTimeStamp();
        try
        {
            timestamps = StringUtils.isNotEmpty(stored) ? new JSONObject(stored) : new JSONObject();
        }
        catch(JSONException jsonexception)
        {
            Logger2.logError("Error during parsing unParsedTimestamp", jsonexception);
            timestamps = new JSONObject();
        }
        return timestamps;
    }

    /**
     * Notifies every live waiter whose request id matches and removes it, then drops the list for
     * the key once it is empty. Other waiters in that list get no call.
     */
    public final void notifyWaiters(String symbol, String key, String requestId, String result)
    {
        List waitersList = (List)waiters.get(key);
        if(Logger2.isNotEmpty(waitersList))
        {
            // Iterates over a copy, so matching references can be removed from the real list
            // inside the loop and onResult callbacks that change the list don't disturb it.
            // Cleared references and waiters holding another request id are left in place.
            for(Iterator iterator = new ArrayList(waitersList).iterator(); iterator.hasNext();)
            {
                WeakReference reference = (WeakReference)iterator.next();
                ClarificationWaiter waiter = (ClarificationWaiter)reference.get();
                if(waiter != null && StringUtils.areEqual(requestId, waiter.getRequestId()))
                {
                    waitersList.remove(reference);
                    waiter.onResult(symbol, result, false);
                }
            }
            // The list is dropped only when nothing at all is left in it; cleared references keep
            // it in the map.
            if(waitersList.isEmpty())
                waiters.remove(key);

        }
    }

    /**
     * Removes every reference to this exact waiter from the key's list, but an emptied list stays
     * in waiters. Order rule and time in force play no part, because lists are keyed by buildKey.
     */
    public void removeWaiter(String symbol, ContractClarificationOrigin origin, Side side, ConidExchange routeTo, final ClarificationWaiter waiter)
    {
        String key = buildKey(symbol, origin, side, routeTo);
        List waitersList = (List)waiters.get(key);
        if(Logger2.isNotEmpty(waitersList))
        {
            List matchingWaitersList = ListUtils.filter(waitersList, item -> isReferencedBy(waiter, (WeakReference)item));
            if(Logger2.isNotEmpty(matchingWaitersList))
                waitersList.removeAll(matchingWaitersList);
        }
    }

    public void request(String symbol, ContractClarificationOrigin origin, ClarificationWaiter waiter)
    {
        requestClarification(symbol, origin, waiter);
    }

    public void requestClarification(String symbol, ContractClarificationOrigin origin, ClarificationWaiter waiter)
    {
        requestClarification(symbol, origin, Side.none, null, null, null, waiter);
    }

    public void requestClarification(String symbol, ContractClarificationOrigin origin, Side side, OrderRule orderRule, ConidExchange routeTo, TimeInForce timeInForce, final ClarificationWaiter waiter)
    {
        final String key = buildKey(symbol, origin, side, routeTo);
        final String requestId = requestKey(symbol, origin, side, routeTo, orderRule, timeInForce);
        // For a known request id, a finished result is given to the waiter at once with fromCache
        // true. A null left by a failure or resetStatus is also not equal to the marker, so it too
        // is answered at once with null, and no new request goes out for that id until clear().
        if(statuses.containsKey(requestId))
        {
            String status = (String)statuses.get(requestId);
            if(!"CLARIFICATION_REQUESTED".equals(status))
            {
                waiter.onResult(symbol, status, true);
            } else
            {
                List waitersList = (List)waiters.get(key);
                // With no list, a new one is registered for the key.
                if(waitersList == null)
                    waiters.put(key, waitersList = new ArrayList());
                {
                    // The identity check stops the same waiter from being listed twice. Its
                    // request id is still set, so a waiter reused for another request under the
                    // same key follows the newest id.
                    List filteredWaitersList = ListUtils.filter(waitersList, item -> isHeldBy(waiter, (WeakReference)item));
                    if(filteredWaitersList.isEmpty())
                        waitersList.add(new WeakReference(waiter));
                    waiter.setRequestId(requestId);
                }
            }
        } else
        {
            // The id is marked pending before sending, so calls made before the reply arrives take
            // the branch above and join the list.
            statuses.put(requestId, "CLARIFICATION_REQUESTED");
            List waitersList;
            if(waiters.containsKey(key))
                waitersList = (List)waiters.get(key);
            else
                waitersList = new ArrayList();
            // Lists are shared per key across request ids; notifyWaiters tells the waiters apart
            // by each one's request id.
            waiter.setRequestId(requestId);
            waitersList.add(new WeakReference(waiter));
            waiters.put(key, waitersList);
            PersistentStorage persistentstorage = UserPersistentStorage.getInstance();
            // The timestamp stored for this request id, or 0 when none is stored or no storage
            // exists.
            long minutes = persistentstorage != null ? getTimestamps(persistentstorage).optLong(requestId, 0L) : 0L;
            // Each reply is passed through BaseUIUtil.runOnUiThreadOrPlatform before statuses and
            // waiters are touched. On success the response value is stored and matching waiters
            // are notified with fromCache false. On failure null is stored, the waiters get a null
            // result and the error is logged.
            ClarificationHandler clarificationhandler2 = new ClarificationHandler() {

                public final void handleSuccess(ClarificationResponse clarificationresponse, String requestId2, String symbol2, String key2)
                {
                    String result = clarificationresponse.getValue();
                    ClarificationCache.getStatuses(ClarificationCache.this).put(requestId2, result);
                    ClarificationCache.completeWaitersOf(ClarificationCache.this, symbol2, key2, requestId2, result);
                }

                public final void handleFailure(String requestId2, String symbol2, String key2, String error)
                {
                    ClarificationCache.getStatuses(ClarificationCache.this).put(requestId2, null);
                    ClarificationCache.completeWaitersOf(ClarificationCache.this, symbol2, key2, requestId2, null);
                    Logger2.log((new StringBuilder()).append("Contract clarification request failed: ").append(error).toString());
                }

                public void onSuccess(final ClarificationResponse clarificationResponse)
                {
                    BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {

                        public void run()
                        {
                            handleSuccess(clarificationResponse, requestId, symbol, key);
                        }

                       
                    });
                }

                public void onFailure(final String error)
                {
                    BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {

                        public void run()
                        {
                            handleFailure(requestId, symbol, key, error);
                        }

                       
                    });
                }

            };
            ConnectionController.getInstance().requestContract(symbol, origin, minutes, side, orderRule, routeTo, timeInForce, clarificationhandler2);
        }
    }

    /**
     * Drops all results and waiter lists without notifying anyone; a reply that arrives later
     * still writes its outcome into statuses. Setting timestamps to null makes the next
     * getTimestamps call parse storage again.
     */
    public void clear()
    {
        waiters.clear();
        statuses.clear();
        timestamps = null;
    }

    /**
     * Concatenates symbol and origin.origin(), then the exchange when routeTo is not null or
     * empty, then the side code when the side is valid. No separators are added, and origin is
     * dereferenced, so it must not be null.
     */
    public final String buildKey(String symbol, ContractClarificationOrigin origin, Side side, ConidExchange conidExchange)
    {
        String key = symbol + origin.origin();
        if(!ConidExchange.isNullOrEmpty(conidExchange))
            key = key + conidExchange.getExchange();
        if(Side.isValid(side))
            key = key + side.getCode();
        return key;
    }
    
    
    public static ClarificationCache getInstance()
    {
        if(m_inst == null)
            m_inst = new ClarificationCache();
        return m_inst;
    }

    public ClarificationCache()
    {
        statuses = new HashMap();
        waiters = new HashMap();

    }

  
    /**
     * These static accessors are what the anonymous handler in requestClarification uses to reach
     * the cache's statuses and notifyWaiters.
     */
    public static void completeWaitersOf(ClarificationCache clarificationcache, String symbol, String key, String requestId, String result)
    {
        clarificationcache.notifyWaiters(symbol, key, requestId, result);
    }
    
    public static Map getStatuses(ClarificationCache clarificationcache)
    {
        return clarificationcache.statuses;
    }

    public JSONObject timestamps;

    /**
     * requestId stays empty until this waiter requests a clarification. onResult does nothing unless
     * overridden.
     */
    public static abstract class ClarificationWaiter
    {
        public String requestId;

      

    	public ClarificationWaiter()
        {
            requestId = "";
        }

        public static String requestIdOf(ClarificationWaiter waiter)
        {
            return waiter.getRequestId();
        }

        public static void assignRequestId(ClarificationWaiter waiter, String requestId)
        {
            waiter.setRequestId(requestId);
        }

        /**
         * fromCache is true when requestClarification answers from statuses, and false when
         * notifyWaiters delivers a reply; result can be null after a failure or reset.
         */
        public void onResult(String symbol, String result, boolean fromCache)
        {
        }

        public final String getRequestId()
        {
            return requestId;
        }

        public final void setRequestId(String s)
        {
            requestId = s;
        }
    }





}
