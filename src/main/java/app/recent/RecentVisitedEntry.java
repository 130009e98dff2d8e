/*
 * Holds one recently visited contract key with its visit time, reporting its conidex as its
 * symbol.
 */
package app.recent;

import app.cache.records.ContractDateRecord;

public class RecentVisitedEntry extends ContractDateRecord {

    public RecentVisitedEntry(String nameKey, long date) {
        super("", nameKey, date);
    }

    @Override
    public String getSymbol() {
        return getConidex();
    }
}
