package listenable;

import app.marketdata.IntFlags;
import portfolio.PartitionFlags;

/**
 * Receives updates of a record, for the market data fields and partitions it names.
 */
public interface RecordListenable extends records.RecordUpdatable {

    PartitionFlags getPartitions();

    IntFlags getMktDataFlags();
}
