/*
 * Table model that backs the scanners list. It acts as the presenter's owner, returning itself as
 * the row model and DefaultScannerManager as the repository. It passes repository state on to the
 * scanners subscription's progress and error display.
 */
package app.scanner;

import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.ui.table.TableDataModel;

import app.navigation.NavigationHub;
import app.scanners.ScannersListSubscription;

import model2.ListViewModel;

import scannerdata.ScannerRepository;

import logic.ScannerListOwner;

public class ScannersListTableModel extends TableDataModel implements ScannerListOwner {
    
    /**
     * Field initializers run after the superclass constructor, so the presenter receives a
     * constructed model and sets it to LOADING.
     */
    public final ScannerListPresenter presenter = new ScannerListPresenter(this);

    public ScannersListTableModel(ModelTableAdapter modelTableAdapter) {
        super(modelTableAdapter);
    }

    @Override
    public void fireDataChanged() {
        ScannersListSubscription recentStorage = NavigationHub.getReplayIntents().getScannersStorage();
        // Progress is hidden only after a repository callback has set pending.
        if(recentStorage != null && presenter.isPending()) {
            recentStorage.hideProgress();
        }
        super.fireDataChanged();
    }

    @Override
    public String getModelName() {
        return "ScannersListTableModel";
    }

    @Override
    public void onHide() {
        ScannersListSubscription recentStorage = NavigationHub.getReplayIntents().getScannersStorage();
        // Shows progress while the instruments are unloaded, then subscribes the presenter again,
        // which resets pending.
        if(recentStorage != null && DefaultScannerManager.getInstance().getInstruments() == null) {
            recentStorage.showProgress();
        }
        presenter.start();
    }

    @Override
    public ListViewModel getModel() {
        return this;
    }

    public ScannerListPresenter getPresenter() {
        return presenter;
    }

    @Override
    public void selectScanner(String s) {
        ScannersListSubscription instrumentPanel = NavigationHub.getReplayIntents().getScannersStorage();
        if(instrumentPanel != null) {
            instrumentPanel.hideProgress();
            instrumentPanel.showError(s);
        }
    }

    @Override
    public ScannerRepository getDataSource() {
        return DefaultScannerManager.getInstance();
    }

}
