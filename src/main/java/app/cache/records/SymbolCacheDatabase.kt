/*
 * An SQLite cache of recently used contracts, keyed by conidex and ordered by date, built on
 * RecentRecordsDatabase, which calls the hooks here for index names, columns and row mapping.
 * Insertion goes through tryInsertRecord, which answers with the existence check for the record's
 * conidex. On a schema upgrade the table is read down to one row per conidex, dropped, recreated
 * and refilled. For that reason, onCreate, getUniqueRecords and ContractDateRecord must agree on
 * the column names.
 */
package app.cache.records

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.contracts.ConidExchange

abstract class SymbolCacheDatabase(context: Context, dbName: String, dbVersion: Int) : RecentRecordsDatabase(context, dbName, dbVersion) {
    final override fun getKeyIndexName() = "conidexIndex"

    final override fun getOrderColumn() = "date"

    final override fun getOrderIndexName() = "dateIndex"

    /**
     * The cast throws if a record of any other type is passed.
     */
    override fun tryInsertRecord(db: SQLiteDatabase, record: CacheRecord): Boolean = existsRecord(db, record as ContractDateRecord)

    open fun newRecord(symbol: String, conidEx: String, date: Long): ContractDateRecord = ContractDateRecord(symbol, conidEx, date)

    /**
     * Reads only the first two columns and sets the date to -1, so records built here carry no
     * real date.
     */
    override fun fromCursor(cursor: Cursor): ContractDateRecord = ContractDateRecord(cursor.getString(0), cursor.getString(1), -1L)

    fun getUniqueRecords(db: SQLiteDatabase): List<ContractDateRecord> {
        // GROUP BY conidex yields one row per conidex; SQLite takes symbol and date from an
        // unspecified row of each group.
        val query = "SELECT * FROM $tableName group by conidex"
        val records = ArrayList<ContractDateRecord>()
        val cursor = db.rawQuery(query, null)
        if (cursor.count > 0) {
            val symbolIndex = cursor.getColumnIndex("symbol")
            val conidexIndex = cursor.getColumnIndex("conidex")
            val dateIndex = cursor.getColumnIndex(orderColumn)
            // A missing column is logged and gives an empty list instead of an exception.
            if (conidexIndex == -1 || symbolIndex == -1 || dateIndex == -1) {
                logger.err(".getFilteredRecordList can't find column in $tableName symbol: $symbolIndex conidex: $conidexIndex $orderColumn: $dateIndex")
                cursor.close()
                return records
            }
            while (cursor.moveToNext()) {
                val symbol = cursor.getString(symbolIndex)
                // Each conidex is parsed and re-serialised through ConidExchange before the record
                // is built.
                val conidex = ConidExchange(cursor.getString(conidexIndex)).conIdExchange()
                val date = cursor.getLong(dateIndex)
                records.add(newRecord(symbol!!, conidex, date))
            }
        }
        cursor.close()
        return records
    }

    open fun existsRecord(db: SQLiteDatabase, record: ContractDateRecord): Boolean = db.rawQuery("SELECT * FROM $tableName WHERE conidex = ?", arrayOf(record.getConidex().toString())).use { it.count > 0 }

    open fun getRecentRecords(): List<ContractDateRecord> = selectRecentRecords("").map { it as ContractDateRecord }

    override fun getColumns(): Array<String> = arrayOf("symbol", "conidex")

    final override fun onCreate(db: SQLiteDatabase) {
        // The third column is named by getOrderColumn, so the date is stored as an INTEGER.
        db.execSQL("CREATE TABLE $tableName (symbol TEXT NOT NULL,conidex TEXT NOT NULL,$orderColumn INTEGER NOT NULL)")
        super.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        logger.log("Database $tableName is upgraded from version $oldVersion to $newVersion", true)
        // The rows must be read before dropSchema, because the old table is gone afterwards.
        val uniqueRecords = getUniqueRecords(db)
        dropSchema(db)
        onCreate(db)
        for (record in uniqueRecords) db.insert(tableName, null, record.toContentValues())
    }
}
