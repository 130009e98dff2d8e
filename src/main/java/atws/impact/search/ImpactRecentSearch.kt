/*
 * Records recent symbol searches in a cache database. saveSearch builds a ContractDateRecord from
 * the symbol, the contract id and the current time. It writes that record to a shared database
 * and, when a key is given, also to a key-specific one, then runs maintenance on each database and
 * closes it.
 */
package atws.impact.search

import android.content.Context
import app.cache.records.ContractDateRecord
import app.cache.records.SymbolCacheDatabase
import app.contracts.ConidExchange

class ImpactRecentSearch private constructor(context: Context, name: String, version: Int) : SymbolCacheDatabase(context, name, version) {

    override fun getCacheName(): String {
        return "RecentSearchHelper"
    }

    companion object {
        /**
         * A null key opens the shared file "impactRecentSearch". Any other key gets its own file
         * with the key appended, so key "abc" opens "impactRecentSearch_abc". Both use schema
         * version 4.
         */
        fun forKey(context: Context, key: String?): ImpactRecentSearch {
            if (key == null) {
                return ImpactRecentSearch(context, "impactRecentSearch", 4)
            }
            return ImpactRecentSearch(context, "impactRecentSearch_$key", 4)
        }

        fun saveSearch(context: Context, symbol: String, conidEx: ConidExchange, key: String?) {
            // A conid of -1 stands for no usable contract, so nothing is saved to any database.
            if (conidEx.conid() == -1) {
                return
            }
            val articlesDbs = mutableListOf<ImpactRecentSearch>()
            // The application context is passed rather than the caller's context, so the opened
            // databases are not tied to the caller.
            articlesDbs += forKey(context.applicationContext, null)
            if (key != null) {
                articlesDbs += forKey(context.applicationContext, key)
            }
            for (new in articlesDbs) {
                new.insertOrUpdateRecord(
                    ContractDateRecord(
                        symbol, conidEx.conid().toString(),
                        System.currentTimeMillis()
                    )
                )
                new.maintainDb()
                new.close()
            }
        }
    }

    /**
     * Records are keyed by symbol, so saving the same symbol again goes through
     * insertOrUpdateRecord on that key.
     */
    override fun getKeyColumn(): String {
        return "symbol"
    }

    override fun getTableName(): String {
        return "recentSearch"
    }

    override fun getMaxRecords(): Int {
        return 10
    }

    override fun getSelectLimit(): Int {
        return 10
    }
}
