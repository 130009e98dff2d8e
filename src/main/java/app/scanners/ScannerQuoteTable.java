/*
 * Adapter for scanner quote rows, showing description, last price, second description and error
 * columns, with at most one row expanded. The expanded row's key is stored in the scanner's table
 * helper, so the selection survives when the table is rebuilt. The constructor restores that row
 * by key. selectSavedRow restores it again after the data changes, once per non-empty load until
 * resetQuoteCount. ScannerRowAdapter saves the key on every expand and gives the expanded row a
 * subscription taken from the parent section's quote handler.
 */
package app.scanners;

import android.app.Activity;
import android.view.View;

import atws.app.R;
import atws.shared.activity.base.StateHost;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.DescriptionColumn2;
import atws.shared.ui.table.ErrorColumn;
import atws.shared.ui.table.LastPriceColumn;
import atws.shared.ui.table.ObjectFilter;
import atws.shared.ui.table.RecordRowHolder;
import atws.shared.ui.table.RowAdapter;

import app.scanner.ScannerFragmentBase;
import app.scanner.ScannerQuoteTableModel;
import app.scanner.ScannerQuotesHandler;
import app.scanner.ScannerTableBase;

import logic.ScannerTableHelper;

import app.resources2.ResourceStrings;

import model2.ColumnModelBase;

import text.StringUtils;

import java.util.List;

public class ScannerQuoteTable extends ScannerTableBase {

    /**
     * Percentage width of the last-price column, read once from resources when the class loads.
     */
    public static final int lastColumnWidthPercent = ResourceStrings.getInteger(R.integer.scanners_last_column_width_percent);

    /**
     * Number of rows seen on the first non-empty load. While it is non-zero, selectSavedRow does
     * nothing, and resetQuoteCount sets it back to zero to allow one more restore.
     */
    public int quoteCount = 0;
    /**
     * Optional hook run right after the saved row has been re-expanded.
     */
    public Runnable updateCallback;

    public void resetQuoteCount(){
        quoteCount = 0;
    }

    public void setUpdateCallback(Runnable updateCallback) {
        this.updateCallback = updateCallback;
    }

    public final ScannerFragmentBase parentSection;

    public static ScannerFragmentBase getParentTable(ScannerQuoteTable table) {
        return table.parentSection;
    }

    public class ScannerRowAdapter extends RowAdapter {

        @Override
        public ColumnCell createCell(View convertView, int position) {

            return new RecordRowHolder(convertView);
        }

        @Override
        public ColumnCell createCellForRow(View convertView, ColumnModelBase columnModel) {
            return new RecordRowHolder(convertView);
        }

        @Override
        public boolean expand(int position, List items) {
            // The base expansion runs first, so getExpandedKey already names the new row when it
            // is stored in the scanner's helper.
            boolean result = super.expand(position, items);

            ColumnModelBase item = (ColumnModelBase)items.get(position);
            ScannerTableHelper helper = ScannerQuoteTable.this.getScanner().getTableHelper();
            if (helper != null) {
                helper.setSelectedKey(getExpandedKey());
            }
            return result;
        }

        @Override
        public StateHost getSubscription() {
            // Yields null when there is no parent section or that section has no quote handler, in
            // which case the expanded row gets no subscription.
            final ScannerQuotesHandler base = getParentTable(ScannerQuoteTable.this) != null ? getParentTable(ScannerQuoteTable.this).getQuoteSubscription() : null;
            return (base != null ? base.getExpandedRowSubscription() : null);
        }

        @Override
        public void onExpansionChanged() {
            // Any expand or collapse notifies the table's listeners so the rows redraw.
            ScannerQuoteTable.this.notifyChange();
        }
    }

    public ScannerQuoteTable( Activity activity, ScannerQuoteTableModel model, ScannerFragmentBase section) {
        super(activity, model, R.layout.scanner_quote_row, new DescriptionColumn(), new LastPriceColumn(lastColumnWidthPercent), new DescriptionColumn2(), null, null, new ErrorColumn());
        parentSection = section;

        // The saved key is read before the adapter is reset. If it is non-empty, the matching row
        // is expanded straight away.
        final String symbolFilter = getScanner().getTableHelper().getSelectedKey();
        getRowAdapter().reset(getItems());
        if (StringUtils.isNotEmpty(symbolFilter)) {
            getRowAdapter().expandByKey(symbolFilter, getItems());
        }
    }

    @Override
    public RowAdapter createRowAdapter() {
        return new ScannerRowAdapter();
    }

    public void collapseAll() {
        getRowAdapter().collapseAllRows(getItems());
    }

    public void expandRow(int position) {
        getRowAdapter().expand(position, getItems());
    }

    public final void selectSavedRow() {
        // The restore runs only when no load has been counted yet.
        if(quoteCount == 0) {
            final List quoteList = getItems();

            int count = 0;
            if(quoteList != null){
                count = quoteList.size();
            }

            if(count > 0) {
                final String filter = getScanner().getTableHelper().getSelectedKey();
                // The count is stored before the key is checked, so even an empty key stops
                // further attempts. For example, once 12 rows arrive, later notifications skip the
                // restore until resetQuoteCount.
                quoteCount = count;
                if (StringUtils.isNotEmpty(filter)) {
                    int row = findRow(new ObjectFilter() {

                        public boolean matches(ColumnModelBase quote) {
                            return StringUtils.areEqual(quote.getKey(), filter);
                        }

                        @Override
                        public boolean accept(Object o) {
                            return matches((ColumnModelBase) o);
                        }
                    });
                    // A negative row means no row matched the saved key, so nothing is expanded
                    // and the callback is not run.
                    if (row >= 0) {
                        getRowAdapter().expand(row, quoteList);
                        if (updateCallback != null) {
                            updateCallback.run();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Restoring after the base notification lets the first non-empty data set re-expand the
        // saved row.
        selectSavedRow();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        selectSavedRow();
    }
}
