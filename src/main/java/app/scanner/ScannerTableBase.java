/*
 * Serves as the base adapter for scanner tables: the constructor hands ModelTableAdapter the
 * non-null columns from buildColumns and keeps the price and size columns so their header titles
 * can follow the model's presenter. createModel ties a ScannerQuoteTableModel to this adapter, and
 * getScanner casts the model back to that type.
 */
package app.scanner;

import android.app.Activity;

import atws.shared.ui.table.AskColumn;
import atws.shared.ui.table.BidColumn;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.DescriptionColumn2;
import atws.shared.ui.table.ErrorColumn;
import atws.shared.ui.table.LastPriceColumn;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableDataModel;
import logic.ScannerTableHelper;
import text.StringUtils;

public abstract class ScannerTableBase extends ModelTableAdapter {

    /**
     * Both this and sizeColumn must be non-null whenever updateColumnTitles runs, since it sets
     * values on them without checks.
     */
    public final LastPriceColumn priceColumn;
    public final DescriptionColumn2 sizeColumn;

    public ScannerTableBase(Activity activity, ScannerQuoteTableModel model, int pageType, DescriptionColumn descriptionColumn, LastPriceColumn priceColumn, DescriptionColumn2 sizeColumn, BidColumn bidColumn, AskColumn askColumn, ErrorColumn errorColumn) {
        super(activity, model, pageType, buildColumns(descriptionColumn, priceColumn, sizeColumn, bidColumn, askColumn, errorColumn));

        this.priceColumn = priceColumn;
        this.sizeColumn = sizeColumn;

        // With a null model, as ScannerFragmentBase passes when no subscription exists, the
        // headers keep the columns' own titles until updateColumnTitles is called.
        if(model != null) {

            updateColumnTitles();
        }
    }

    // Collects the non-null columns, keeping their order
    public static TableColumn[] buildColumns(DescriptionColumn descriptionColumn, LastPriceColumn priceColumn, DescriptionColumn2 sizeColumn, BidColumn bidColumn, AskColumn askColumn, ErrorColumn errorColumn) {

        int columnCount = 0;

        if (descriptionColumn != null)
            columnCount++;

        if (priceColumn != null)
            columnCount++;

        if (sizeColumn != null)
            columnCount++;

        if (bidColumn != null)
            columnCount++;

        if (askColumn != null)
            columnCount++;

        if (errorColumn != null)
            columnCount++;

        // Example: with description, price and error columns given and the others null,
        // columnCount is 3 and the array holds description, price, error.
        TableColumn[] array = new TableColumn[columnCount];

        int n = 0;

        if (descriptionColumn != null)
            array[n++] = descriptionColumn;

        if (priceColumn != null)
            array[n++] = priceColumn;

        if (sizeColumn != null)
            array[n++] = sizeColumn;

        if (bidColumn != null)
            array[n++] = bidColumn;

        if (askColumn != null)
            array[n++] = askColumn;

        if (errorColumn != null)
            array[n++] = errorColumn;

        return array;
    }

    @Override
    public TableDataModel createModel(ModelTableAdapter adapter) {
        // The cast assumes the adapter passed in is a ScannerTableBase.
        return new ScannerQuoteTableModel((ScannerTableBase) adapter);
    }


    public ScannerQuoteTableModel getScanner() {
        return (ScannerQuoteTableModel) getModel();
    }

    /**
     * Null presenter titles become empty strings, and each column gets a one-element array.
     * refreshHeader must follow for the new titles to show.
     */
    public void updateColumnTitles() {
        ScannerTableHelper presenter = this.getScanner().getPresenter();

        sizeColumn.setValues(new String[] {StringUtils.orEmpty(presenter.getSizeTitle())});
        priceColumn.setValues(new String[] {StringUtils.orEmpty(presenter.getPriceTitle())});

        refreshHeader();
    }
}
