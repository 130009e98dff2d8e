/*
 * Creates streaming records with ids QQ1, QQ2 and so on, drawn from a static counter shared by all
 * instances.
 */
package control;

import app.contracts.ConidExchange;

public class QuoteRecordFactory extends MarketDataRegistry {

	public static int counter = 1;
	
	@Override
	public Record createRecord(ConidExchange conid) {
		Record rec =  new Record(conid, nextId());
		rec.setStreaming(true);
		return rec;
	}

	
	public final String nextId(){
		return "QQ" + counter++;
	}
}
