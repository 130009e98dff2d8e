/*
 * Receives contract roll replies through onData, with onEnd to mark the end of the data.
 */
package app.marketdata;

import app.contracts.ContractRollReply;

public interface DataSink {

    void onData(ContractRollReply reply);

    void onEnd();
}
