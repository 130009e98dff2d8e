/*
 * One related position, owning a Record for its conid, created in the constructor. The record has
 * two listeners. flagsProvider asks only for SYMBOL and is subscribed from construction on. The
 * row itself asks for the columns given to updateFields and is subscribed by attachRecord. Any
 * record update schedules a refresh of this row in the parent model. detachRecord always removes
 * the row's own subscription and removes the symbol one only when asked.
 */
package atws.activity.contractdetails2;

import control.ConnectionController;
import control.ListenableSource;
import control.MktDataChangesSet;
import control.Record;

import java.util.List;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import app.contracts.ConidExchange;
import app.contracts.SymbolInfo;

import model2.RecordRow;
import model2.ScannerRowBase;

import text.StringUtils;

public class RelatedPositionRow extends ScannerRowBase implements ListenableSource, RecordRow {
    public static final String AT_SIGN = Character.toString('@');
    /**
     * Filled by updateFields; getRecordSource returns this same instance, so later subscriptions
     * see the new set.
     */
    public final IntFlags fields = new IntFlags();
    public final ListenableSource flagsProvider = new ListenableSource() {
        @Override
        public IntFlags getRecordSource() {
            return new IntFlags(MarketDataField.SYMBOL);
        }
    };
    public final MelroViaTableModel parent;
    public final Record record;

    public RelatedPositionRow(MelroViaTableModel model, String conId) {
        parent = model;
        record = ConnectionController.getInstance().createRecordWithName(new ConidExchange(conId), "0");
        // Keeps SYMBOL flowing so getLabel can describe the row even before attachRecord.
        record.subscribe(flagsProvider, true);
    }

    @Override
    public void onRecordUpdated(Record r, MktDataChangesSet fieldsWithChangedValues) {
        parent.scheduleRowRefresh(this);
    }

    public void updateFields(List<Integer> columns) {
        // Replaces the whole set, so columns dropped from the table stop being requested.
        fields.clear();
        fields.addAll(columns);
    }

    @Override
    public Record getRecord() {
        return record;
    }

    @Override
    public Record record() {
        return record;
    }

    public Record attachRecord() {
        // Returns null when subscribe reports no change, so flushRecords does not re-send that
        // record.
        return record.subscribe(this, true) ? record : null;
    }

    public Record detachRecord(boolean needReconnect) {
        // True when the rows are being dropped, so the record loses all of its listeners.
        if (needReconnect) {
            record.unsubscribe(flagsProvider, true);
        }
        record.unsubscribe(this, true);
        return record;
    }

    @Override
    public IntFlags getRecordSource() {
        return fields;
    }

    @Override
    public String toString() {
        return "MelroViaTableRow[" +
                "record=" + record +
                ']';
    }

    public String getLabel() {
        String symbolInfo = SymbolInfo.describeRecord(record);
        // Falls back to the record key when the description is null or empty.
        if (!StringUtils.isNotEmpty(symbolInfo)) {
            symbolInfo = record.getKey();
        }
        return symbolInfo;
    }
}
