/*
 * Table adapter for the related-positions section. It draws no header row, uses the
 * table_header_row layout and builds a MelroViaTableModel bound to itself. Screen and cell widths
 * are both reduced by scrollOffset. Each notifyChange or onDataChanged then asks the owning
 * section to resizeListToContent, so the list height follows its rows.
 */
package atws.activity.contractdetails2;

import atws.app.R;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.TableDataModel;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.UiHost;
import model2.ColumnModelBase;

import app.resources2.ResourceStrings;

public class MelroViaHeaderRow extends FixedColumnTableModelAdapter {
    public final int scrollOffset;
    public final MelroViaSection owner;

    public MelroViaHeaderRow(UiHost uiHost, MelroViaSection listener, TableDataModel tableModel, int screenWidth, int scrollOffset, ColumnLayout layout) {
        super(uiHost, tableModel, screenWidth, -1, R.layout.table_header_row, layout);
        this.owner = listener;
        this.scrollOffset = scrollOffset;
    }

    @Override
    public int getDefaultPadding() {
        return ResourceStrings.getDimension(R.dimen.general_gap);
    }

    @Override
    public TableDataModel createDataModel(FixedColumnTableModelAdapter headerRow) {
        // The argument is ignored; the model is built from this adapter, and its constructor reads
        // the column ids from it.
        return new MelroViaTableModel(this);
    }

    @Override
    public int getExtraPadding() {
        return ResourceStrings.getDimension(R.dimen.general_gap);
    }

    @Override
    public int getScrollCellGroupId() {
        return R.id.row_scrollable;
    }

    /** The row at the position, as the table shows it. */
    public ColumnModelBase rowAt(int position) {
        return getRowAt(position);
    }

    /** Binds the adapter to its model again (reload), when its section is shown. */
    public void activate() {
        reload();
    }

    /** Unbinds the adapter from its model (pauseUpdates), when its section goes away. */
    public void deactivate() {
        pauseUpdates();
    }

    public MelroViaTableModel getMelroViaModel() {
        return (MelroViaTableModel) getModel();
    }

    @Override
    public int getScreenWidth() {
        // For example, a width of 1080 with an offset of 40 gives 1040.
        return super.getScreenWidth() - scrollOffset;
    }

    @Override
    public void notifyChange() {
        // The base update runs first, so the owner resizes after the table has changed.
        super.notifyChange();
        notifyOwner();
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        notifyOwner();
    }

    @Override
    public boolean hasHeaderRow() {
        return false;
    }

    @Override
    public int getCellWidth() {
        return super.getCellWidth() - scrollOffset;
    }

    public final void notifyOwner() {
        // With no owner, only the table itself updates.
        if (owner != null) {
            owner.resizeListToContent();
        }
    }
}
