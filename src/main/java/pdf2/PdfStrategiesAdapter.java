/*
 * List adapter for the PDF strategies screen. updateStrategies rebuilds the rows from TaskRunner's
 * strategy list, skips hidden strategies and pairs each new row with a previous one. It then
 * expands a filtered row or, on first fill, the first row. The row factory builds chart holders
 * for expanded rows and hands the expanded-row delegate from PdfStrategiesSubscription to the base
 * table as its state host.
 */
package pdf2;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import atws.app.R;
import atws.shared.activity.base.StateHost;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ColumnTableAdapter;
import atws.shared.ui.table.RowExpander;

import model2.ColumnModelBase;

import pdfmodel.PdfStrategies;
import pdfmodel.PdfStrategy;
import pdfmodel.StrategyField;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PdfStrategiesAdapter extends ColumnTableAdapter {

    public PdfStrategiesSubscription subscription;
    public ListView listView;

    @Override
    public void saveRows() {
        super.saveRows();
        // After the base save, invalidated rows are refreshed and the list is notified.
        refreshInvalidatedOnUiThread();
        notifyDataSetChanged();
    }

    public PdfStrategiesAdapter(final Activity activity, final PdfStrategiesSubscription subscription) {
        super(activity, R.layout.pdf_strategies_row_layout, 0, new PdfStrategiesTable());
        this.subscription = subscription;
        // The activity's layout must contain pdf_strategies_list, and the adapter attaches itself
        // to that list.
        listView = (ListView) activity.findViewById(R.id.pdf_strategies_list);
        listView.setAdapter(this);
        updateColumnWidths();
    }

    @Override
    public RowExpander createExtension() {
        return new PdfStrategiesRowFactory();
    }

    public class PdfStrategiesRowFactory extends RowExpander {
        public ColumnCell createRowHolder(final View view, final PdfStrategiesTableRow row) {
            return new PdfStrategiesTable.PdfStrategyChartRowHolder(view);
        }

        @Override
        public ColumnCell createCell(final View view, final int columnNumber) {
            // Every cell, whether built by column or by row, uses the chart holder.
            return new PdfStrategiesTable.PdfStrategyChartRowHolder(view);
        }

        @Override
        public ColumnCell createCellForRow(final View view, final ColumnModelBase row) {
            return createRowHolder(view, (PdfStrategiesTableRow)row);
        }

        @Override
        public StateHost getSubscription() {
            // Returns the expanded-row delegate that PdfStrategiesSubscription.createState
            // creates, which serves as the state host.
            return PdfStrategiesAdapter.this.subscription.getRowListener();
        }

        @Override
        public void onExpansionChanged() {
            // Any change in expansion redraws the list.
            PdfStrategiesAdapter.this.refreshOnUiThread();
        }
    }

    /**
     * Rebuild list of building strategies from data in {@link PdfStrategies}, try to reuse
     * existing rows.
     */
    public void updateStrategies(final PdfStrategiesTableRow selectedStrategy) {
        final List rows = getRows();
        final int prevSize = rows.size();
        int indexToSelect = -1;
        final List newRows = new ArrayList();
        final PdfStrategies pdfStrategiesState = TaskRunner.instance().getStrategies();
        if (pdfStrategiesState != null) {
            final List pdfStrategies = pdfStrategiesState.getList();
            for (int i = 0; i < pdfStrategies.size(); i++) {
                final PdfStrategy pdfStrategy = (PdfStrategy) pdfStrategies.get(i);
                // The previous row is looked up by the count of visible rows built so far,
                // matching the old list, which holds only visible strategies. Past the old size it is null.
                final int visibleIndex = newRows.size();
                PdfStrategiesTableRow prevRow = rows.size() > visibleIndex ? (PdfStrategiesTableRow) rows.get(visibleIndex) : null;
                // The selected strategy is matched by name only when no previous row exists at
                // this position, for example after the list has grown.
                if (prevRow == null && selectedStrategy != null && StringUtils.equals(selectedStrategy.getName(), pdfStrategy.get(StrategyField.NAME))) {
                    prevRow = selectedStrategy;
                }
                // A hidden strategy still gets a prevRow lookup, but it adds no row and does not
                // advance visibleIndex.
                if (!pdfStrategy.isHidden()) {
                    PdfStrategiesTableRow newRow = new PdfStrategiesTableRow(pdfStrategy, prevRow);
                    newRows.add(newRow);
                    // The last filtered row wins: filters on rows 0 and 2 give indexToSelect 2.
                    if (newRow.getFilter()) {
                        indexToSelect = newRows.size() - 1;
                    }
                }
            }
        }
        // The list returned by getRows is refilled in place rather than replaced.
        rows.clear();
        rows.addAll(newRows);
        notifyDataSetChanged();

        // Example: an old list that was empty and three new rows with none filtered expand row 0;
        // a non-empty old list with no filtered row expands nothing.
        if (indexToSelect == -1) {
            if (newRows.size() > 0 && prevSize == 0) {
                toggleRow(0);
            }
        } else {
            toggleRow(indexToSelect);
        }
    }
}
