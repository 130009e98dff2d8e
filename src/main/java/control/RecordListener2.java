package control;

import app.marketdata.IntFlags;

import portfolio.PartitionFlags;

/**
 * A record listener that also wants the record's portfolio figures: the partitions of the
 * portfolio and the fields they are asked for with. Its implementers name the two getters
 * differently; each name answers null unless overridden, and Record reads the first that answers.
 */
public interface RecordListener2 extends RecordListener {

    default PartitionFlags getPortfolioFilter() {
        return null;
    }

    default PartitionFlags getPartitionFlags() {
        return null;
    }

    default PartitionFlags getPortfolioAccount() {
        return null;
    }

    default IntFlags getColumns() {
        return null;
    }

    default IntFlags getFlags() {
        return null;
    }

    default IntFlags getMarketFlags() {
        return null;
    }

    default IntFlags getMktDataFlags() {
        return null;
    }

    default IntFlags getMarketDataFlags() {
        return null;
    }

    /** The fields the listener asks for, under whichever name it gives them; null for none. */
    default IntFlags columns() {
        IntFlags[] names = {getColumns(), getFlags(), getMarketFlags(), getMktDataFlags(), getMarketDataFlags()};
        for (IntFlags f : names) {
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The record changed; by default it is handed to onRecord. */
    default void onRecordChanged(Record record, MktDataChangesSet changes) {
        onRecord(record);
    }

    @Override
    default void onRecordUpdated(Record record, MktDataChangesSet changes) {
        onRecordChanged(record, changes);
    }
}
