/*
 * Table model for one scanner's quote table, which forwards lifecycle events to a
 * ScannerTableHelper built over this model. setScanner must be called before getDetails or
 * getDescription, because both read the item. A ScannerEntry yields its scanner type from
 * getDetails, a blob yields its text from getDescription, and in each case the other method
 * returns null.
 */
package app.scanner;

import atws.shared.ui.table.TableDataModel;

import logic.ScannerTableHelper;
import logic.ScannerTableOwner;

import model2.ListViewModel;

import app.navigation.NavigationHub;

import scannerdata.ScannerBlob;
import scannerdata.ScannerEntry;
import scannerdata.ScannerItem;
import scannerdata.ScannerTypeEntry;

public class ScannerQuoteTableModel extends TableDataModel implements ScannerTableOwner {

    /**
     * Created with this model as its owner, so it lasts for the model's whole life. onHide and
     * onDispose are forwarded to it.
     */
    public final ScannerTableHelper presenter = new ScannerTableHelper(this);
    public ScannerItem scanner;
    
    public ScannerQuoteTableModel(ScannerTableBase modelTableAdapter) {
        super(modelTableAdapter);
    }

    @Override
    public String getModelName() {
        return "ScannerQuoteTableModel";
    }

    @Override
    public void onHide() {
        presenter.onHide();
    }

    @Override
    public boolean canSelect() {
        return true;
    }

    @Override
    public void onDispose() {
        // The superclass is disposed before the helper.
        super.onDispose();
        presenter.onDispose();
    }

    @Override
    public ListViewModel getModel() {
        return this;
    }

    @Override
    public ScannerTypeEntry getDetails() {
        if(!scanner.isBlob()) {
            return ((ScannerEntry)scanner).getScannerType();
        }
        return null;
    }

    public ScannerTableHelper getPresenter() {
        return presenter;
    }

    public ScannerTableHelper getTableHelper() {
        return getPresenter();
    }

    public void setScanner(ScannerItem scanner) {
        this.scanner = scanner;
    }

    @Override
    public void shareData(String[] ids) {
        // Sharing is skipped when no quote subscription is available.
        app.scanners.ScannerQuotesSubscription recentStorage = NavigationHub.getReplayIntents().getQuoteSubscription();
        if(recentStorage != null) {
            recentStorage.shareData(ids);
        }
    }

    @Override
    public void refresh() {
        // Only column titles are updated, and only while a table is attached. The table must be a
        // ScannerTableBase.
        if(getListener() != null) {
            ((ScannerTableBase)getListener()).updateColumnTitles();
        }
    }

    @Override
    public String getDescription() {
        if(scanner.isBlob()) {
            return ((ScannerBlob)scanner).getBlob();
        }
        return null;
    }


}
