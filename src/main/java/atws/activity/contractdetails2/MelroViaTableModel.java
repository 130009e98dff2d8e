/*
 * Keeps related positions as RelatedPositionRow items, built from a filter string of conids split
 * by FixUtils.SEPARATOR. flushRecords subscribes each row's record with the current columns and
 * sends all new subscriptions in one list. applyChanges detaches them, clears the filter and may
 * drop the rows. The dirty flag is set by a flush and cleared by applyChanges, so refreshIfNeeded
 * reloads only while active and not yet flushed. A record update on a row refreshes just that row
 * through the listener's showDetail.
 */
package atws.activity.contractdetails2;

import atws.shared.ui.table.TableController;
import atws.shared.ui.table.TableDataModel;
import atws.shared.util.BaseUIUtil;

import com.connection.fix.FixUtils;

import control.ConnectionController;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import app.marketdata.MarketDataField;

import model2.ArrayListBase;

import text.StringUtils;

import utils.StringListUtils;

public class MelroViaTableModel extends TableDataModel {
    /**
     * Appended to every column list, so each row also requests this field.
     */
    public static final int positionColumnId = MarketDataField.POSITION;
    public boolean dirty;
    public String filterText;
    public List<Integer> columns;
    public boolean active;

    public MelroViaTableModel(MelroViaHeaderRow headerRow) {
        super(headerRow);
        // Built from the header row's table model, and rebuilt whenever a non-null listener is
        // set.
        columns = buildColumns(headerRow);
    }

    @Override
    public String getModelName() {
        return "MelroViaTableModel";
    }

    @Override
    public void reload() {
        // Runs the flush through BaseUIUtil.runOnUiThreadOrPlatform rather than in the caller.
        BaseUIUtil.runOnUiThreadOrPlatform(() -> flushRecords());
    }

    @Override
    public void setListener(TableController listener) {
        super.setListener(listener);
        if (listener != null) {
            // A null listener keeps the previous columns.
            columns = buildColumns((MelroViaHeaderRow) listener);
        }
    }

    /** The number of related positions, one row each. */
    public int positionsCount() {
        return getItems().size();
    }

    /** The adapter that shows the rows from now on (the table's listener). */
    public void attachAdapter(MelroViaHeaderRow adapter) {
        setListener(adapter);
    }

    /** Reloads the rows unless already flushed since the last change (refreshIfNeeded). */
    public void refresh() {
        refreshIfNeeded();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Column ids each row subscribes to, in table order, with the position id last.
     */
    public final List<Integer> buildColumns(MelroViaHeaderRow headerRow) {
        List<Integer> cols = headerRow.getTableModel().getFixedColumnIds();
        // the position field is requested in addition to the table's columns
        cols.add(positionColumnId);
        return cols;
    }

    public void scheduleRowRefresh(final RelatedPositionRow row) {
        // Posts the refresh instead of running it inside the record callback.
        postRunnable2(new Runnable() {
            @Override
            public void run() {
                refreshRow(row);
            }
        });
    }

    public final void refreshRow(RelatedPositionRow row) {
        TableController listener = getListener();
        if (listener != null) {
            // Nothing happens when no table is listening.
            listener.showDetail(row);
        }
    }

    public void scheduleUpdate(final boolean emptyIfNoFilter) {
        BaseUIUtil.runOnUiThreadOrPlatform(() -> updateRows(emptyIfNoFilter));
    }

    public final void updateRows(boolean emptyIfNoFilter) {
        applyChanges(emptyIfNoFilter);
    }

    public void setFilter(String filter, boolean reload) {
        String prev = filterText;
        // An unchanged filter does nothing, including null replaced by null.
        if (!StringUtils.areEqual(filter, prev)) {
            // With a previous non-empty filter, the old rows' records are detached and the rows
            // cleared before new ones are built.
            if (reload && active && StringUtils.isNotEmpty(prev)) {
                applyChanges(true);
            }
            // Stored after applyChanges, which resets filterText to null.
            filterText = filter;

            ArrayListBase rows = getItems();
            rows.clear();
            // For example, two conids joined by the separator give two rows, and each row creates
            // and subscribes its own record.
            for (String conId : (List<String>) searchRecords(filter)) {
                rows.add(new RelatedPositionRow(this, conId));
            }

            // Listeners learn of the new rows before their records get the column subscription.
            fireReloaded();

            if (reload && active) {
                flushRecords();
            }
        }
    }

    public List searchRecords(String query) {
        List ret;
        if (StringUtils.isNotEmpty(query)) {
            ret = StringListUtils.split(query, FixUtils.SEPARATOR);
        } else {
            ret = new ArrayList<>();
        }
        return ret;
    }

    /**
     * An empty row list sends nothing and leaves dirty unchanged.
     */
    public final void flushRecords() {
        ArrayListBase rows = getItems();
        if (!rows.isEmpty()) {
            dirty = true;
            List<Record> toResend = new ArrayList<>();
            for (int i = rows.size() - 1; i >= 0; i--) {
                RelatedPositionRow row = (RelatedPositionRow) rows.getItem(i);
                row.updateFields(columns);
                Record rec = row.attachRecord();
                // Only records whose subscribe returned true are re-sent.
                if (rec != null) {
                    toResend.add(rec);
                }
            }
            if (!toResend.isEmpty()) {
                ConnectionController.getInstance().sendRecordList(toResend);
            }
        }
    }

    public final void applyChanges(boolean emptyIfNoFilter) {
        // With emptyIfNoFilter true, each record loses its symbol subscription too, all records
        // are sent and the rows are cleared. With false, the rows only stop listening, nothing is
        // sent and the rows stay.
        dirty = false;
        List<Record> records = new ArrayList<>();
        ArrayListBase rows = getItems();
        for (int i = rows.size() - 1; i >= 0; i--) {
            RelatedPositionRow cell = (RelatedPositionRow) rows.getItem(i);
            Record rec = cell.detachRecord(emptyIfNoFilter);
            if (emptyIfNoFilter) {
                records.add(rec);
            }
        }
        if (!records.isEmpty()) {
            ConnectionController.getInstance().sendRecordList(records);
        }
        // The filter is reset even when rows are kept, so a later setFilter with the same text
        // rebuilds them.
        filterText = null;
        if (emptyIfNoFilter) {
            rows.clear();
        }
        TableController listener = getListener();
        if (listener != null) {
            listener.notifyDataSetChanged();
        }
    }

    public void refreshIfNeeded() {
        // For example, after flushRecords dirty is true, so refreshes do nothing until
        // applyChanges clears it.
        if (active && !dirty) {
            reload();
        }
    }
}
