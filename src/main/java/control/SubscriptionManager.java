/*
 * Tracks quote-stream records, giving each record key a listener and an availability status, and
 * forwards record updates to that listener. Keys marked PRIMARY get special handling in resetAll
 * and are left out of getAllRequests.
 */
package control;

import static app.marketdata.MarketDataField.*;

import app.contracts.ConidExchange;
import app.marketdata.IntFlags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mktdata.MarketRequest;

public class SubscriptionManager extends MarketDataRegistry implements ListenableSource  {

    public static final IntFlags instrumentTypes = new IntFlags(
            FIELD_14
            , FIELD_1
            , FIELD_2                
            , FIELD_0
            , FIELD_4
            , FIELD_6
            , FIELD_3
            , FIELD_5
            , FIELD_30
            , FIELD_7
            , FIELD_8
            , FIELD_41
            , FIELD_9
            , FIELD_42
            , FIELD_72
            , FIELD_249
            , FIELD_424
            , FIELD_426
            , FIELD_589
            , FIELD_181
            );
	
	public static final IntFlags marketTypes = new IntFlags(FIELD_70, FIELD_69, FIELD_71, FIELD_73);
	
	public static final IntFlags allTypes = new IntFlags(instrumentTypes,marketTypes);
	
	/**
	 * Shared by all instances; createRecord turns it into ids QS1, QS2 and so on.
	 */
	public static int nextId = 1;

	public final Map recordsByKey2 = new ConcurrentHashMap();
	
	public final Map statusByKey = new ConcurrentHashMap();
	
	
	/**
	 * Records made by createRecord here match because their ids start with QS; those from
	 * QuoteRecordFactory start with QQ and do not match.
	 */
	public static boolean isQuoteStream(Record rec) {
	    return rec != null && rec.getRecordId().startsWith("QS");
	}

	
	@Override
	public void resetAll(boolean full) {
		for ( Iterator iter = recordsByKey.values().iterator(); iter.hasNext(); ) {
            Record record = (Record) iter.next();
            if ( MktDataAvailability.PRIMARY.equals(statusByKey.get(record.getRecordKey()) )) {
            	// getAndSet(false) both tests and clears the flag: a PRIMARY record is reset and
            	// passed to its listener only if it was registered, and clearing the flag lets a
            	// later register call subscribe it again.
            	if ( record.getRegistrationFlag().getAndSet(false)) {
            		record.resetState(full);
            		onRecord(record);
            	}
            }else {
            	record.resetState(full);
            }
        }
	}
	
	@Override
	public List getAllRequests() {
    	List result = new ArrayList();
		// Walks statusByKey, so keys with no record in recordsByKey, or records without a request,
		// are skipped.
		for ( Iterator iter = statusByKey.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            if ( !MktDataAvailability.PRIMARY.equals(entry.getValue()) ) {
                Record target = (Record) recordsByKey.get(entry.getKey());
                if ( target != null) {
	            	MarketRequest request = target.getMarketRequest();
	            	if (request != null) {
	            		result.add(request);
	            	}
                }
            }
        }
    	return result;
    }

	@Override
	public Record createRecord(ConidExchange conid) {
		String id = "QS" +nextId++;
		Record record = new Record(conid, id);
		record.setStreaming(true);
		return record;
	}


	@Override
	public IntFlags getRecordSource() {
		return allTypes;
	}

	public Record subscribe(String symbol) {
	    ConidExchange conid = new ConidExchange(symbol);
		return getOrCreateRecord(conid, null, null);
	}
	
	@Override
	public void onRecord(Record rec) {
		RecordListener listener = (RecordListener) recordsByKey2.get(rec.getRecordKey());
		if ( listener != null) 	{
			listener.onRecord(rec);
		}
	}

	public boolean register(Record rec, RecordListener listener, MktDataAvailability availability) {
		boolean registered = true;
		// With no listener or no availability, the record is unsubscribed and its listener
		// dropped, but its statusByKey entry stays and the method returns true.
		if ( listener == null || availability == null) {
    		rec.unsubscribeFrom(this, true);
    		recordsByKey2.remove(rec.getRecordKey());
		}else {
			String key = rec.getRecordKey();
			statusByKey.put(key, availability);
			recordsByKey2.put(key, listener);
		
    		// Listener and status are replaced on every call, but subscribeTo runs only when this
    		// call flips the flag from false to true; a second register returns false without
    		// subscribing again.
    		registered = rec.getRegistrationFlag().compareAndSet(false, true);
	    	if ( registered) {
	    		rec.subscribeTo(this, true);
	    		rec.getRegistrationFlag().compareAndSet(false, true);
	    	}
		}
		return registered;
	}



	public void attach(Record rec, RecordListener listener) {
    	// Swaps the listener without touching status or subscription, then pushes the record's
    	// current state to it at once.
    	recordsByKey2.put(rec.getRecordKey(), listener);
		onRecord(rec);
	}



}
