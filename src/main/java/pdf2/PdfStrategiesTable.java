/*
 * Table column and row holders for the PDF strategies list. The column creates
 * PdfStrategyRowHolder, which shows a strategy's name and P&L range and shows the details view
 * only for rows whose filter flag is set. PdfStrategyChartRowHolder fills the expanded part with
 * expected profit, Sharpe ratio, price and the chart bitmap held as the row's ext data.
 */
package pdf2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.BitmapItem;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;

import model2.ColumnModelBase;

import app.resources2.ResourceStrings;

public class PdfStrategiesTable extends TableColumn {

    public PdfStrategiesTable() {
        super(100, 16, R.id.column_0, new String[]{"*STRATEGY*"});
    }

    @Override
    public ColumnCell createViewHolder(final View row) {
        return new PdfStrategyRowHolder(row);
    }

    public static class PdfStrategyRowHolder extends ColumnCell {
        public final TextView nameView;
        public TextView pnlFromView;
        public TextView pnlToView;
        public final View detailsView;

        public PdfStrategyRowHolder(final View row) {
            super(row);
            nameView = (TextView) row.findViewById(R.id.name);
            pnlFromView = (TextView) row.findViewById(R.id.pnl_from);
            pnlToView = (TextView) row.findViewById(R.id.pnl_to);
            detailsView = row.findViewById(R.id.details);
        }

        @Override
        public void bind(final ColumnModelBase row) {
            // A row of any other type is left unbound, so the views keep what they showed before.
            if (!(row instanceof PdfStrategiesTableRow)) {
                return;
            }

            final PdfStrategiesTableRow pdfRow = (PdfStrategiesTableRow) row;

            nameView.setText(pdfRow.getName());
            pnlFromView.setText(pdfRow.getPnlFrom());
            // A value ending in the infinity sign gets the separate inf font size; null or any
            // other text gets the normal size.
            final float fromPnlTxtSize = pdfRow.getPnlFrom() != null && pdfRow.getPnlFrom().endsWith("\u221e") ?
                    ResourceStrings.getDimension(R.dimen.pdf_strategy_row_inf_font_size) : ResourceStrings.getDimension(R.dimen.pdf_strategy_row_font_size);
            // COMPLEX_UNIT_PX makes the dimension value apply as raw pixels.
            pnlFromView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fromPnlTxtSize);

            pnlToView.setText(pdfRow.getPnlTo());
            // The upper bound is sized on its own, so one side can use the inf size while the
            // other does not.
            final float toPnlTxtSize = pdfRow.getPnlTo() != null && pdfRow.getPnlTo().endsWith("\u221e") ?
                    ResourceStrings.getDimension(R.dimen.pdf_strategy_row_inf_font_size) : ResourceStrings.getDimension(R.dimen.pdf_strategy_row_font_size);
            pnlToView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPnlTxtSize);

            final boolean selected = row.getFilter();
            // GONE rather than INVISIBLE, so unselected rows give no space to details.
            detailsView.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    public static class PdfStrategyChartRowHolder extends ColumnCell {
        public final ImageView chartView;
        public final TextView priceView;
        public final TextView sharpeRatioView;
        public final TextView expectedProfitView;

        public PdfStrategyChartRowHolder(final View row) {
            super(row);
            expectedProfitView = (TextView) row.findViewById(R.id.expected_profit);
            sharpeRatioView = (TextView) row.findViewById(R.id.sharpe_ratio);
            priceView = (TextView) row.findViewById(R.id.price);
            chartView = (ImageView) row.findViewById(R.id.chart);
        }

        @Override
        public void bind(final ColumnModelBase row) {
            // The cast is unchecked, so any other row type throws ClassCastException.
            bindRow((PdfStrategiesTableRow) row);
        }

        public void bindRow(final PdfStrategiesTableRow row) {
            expectedProfitView.setText(row.getExpectedProfit());
            sharpeRatioView.setText(row.getSharpeRatio());
            priceView.setText(row.getPrice());

            // The ext data must be a BitmapItem or null. A null item or bitmap clears the chart
            // background, so a reused view shows no earlier chart.
            final BitmapItem bitmapItem = (BitmapItem) row.getExtData();
            final Bitmap chartBitmap = bitmapItem == null ? null : bitmapItem.getBitmap();

            if (chartBitmap != null) {
                chartView.setBackgroundDrawable(new BitmapDrawable(chartView.getContext().getResources(), chartBitmap));
            } else {
                chartView.setBackgroundDrawable(null);
            }
        }
    }

}
