/*
 * Stores recently visited contracts in the recentVisited table, keyed by conidex and limited to 12
 * records per select and in total. recordVisit opens a helper on the application context and
 * builds a key from the contract and security type. It saves that key with the current time, then
 * runs database maintenance and closes the helper.
 */
package app.recent;

import android.content.Context;

import app.cache.records.ContractDateRecord;
import app.cache.records.SymbolCacheDatabase;
import app.contracts.ConidExchange;
import app.contracts.SecType;

public class RecentVisitedHelper extends SymbolCacheDatabase {

    public RecentVisitedHelper(Context context) {
        super(context, "atwsRecentVisited", 5);
    }

    @Override
    public String getKeyColumn() {
        return "conidex";
    }

    @Override
    public String getCacheName() {
        return "RecentVisitedHelper";
    }

    @Override
    public int getMaxRecords() {
        return 12;
    }

    @Override
    public int getSelectLimit() {
        return 12;
    }

    @Override
    public String getTableName() {
        return "recentVisited";
    }

    @Override
    public ContractDateRecord newRecord(String conidex, String name, long time) {
        // The conidex argument is ignored, so the stored key comes from the name argument alone.
        return new RecentVisitedEntry(name, time);
    }

    public static void recordVisit(Context context, ConidExchange ce, SecType secType) {
        RecentVisitedHelper helper = new RecentVisitedHelper( context.getApplicationContext() );
        if (!ce.isEmpty()) {
            String nameKey = null;
            // Types that use a conid are keyed by the bare conid and stock types by conidex. Any
            // other type leaves the key null, so nothing is stored.
            if (SecType.usesConid(secType)) {
                nameKey = String.valueOf(ce.getConid());
            } else if (secType.isStockType()) {
                nameKey = ce.getConidex();
            }
            if (nameKey != null) {
                RecentVisitedEntry entry = new RecentVisitedEntry(nameKey, System.currentTimeMillis());
                helper.insertOrUpdateRecord(entry);
            }
        }
        // This runs even when the contract is empty or no key was made, so every call ends with
        // maintenance and close.
        helper.maintainDb();
        helper.close();
    }
}
