package control;

import app.marketdata.IntFlags;

import portfolio.PartitionFlags;

/**
 * A record listener that also wants the record's portfolio figures: the partitions of the
 * portfolio and the fields they are asked for with.
 */
public interface RecordListener2 extends RecordListener {

    PartitionFlags getPortfolioFilter();

    IntFlags getColumns();
}
