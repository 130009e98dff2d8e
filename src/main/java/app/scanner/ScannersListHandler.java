package app.scanner;

/**
 * Holds the list of scanners for its screen and hears how loading it goes.
 */
public interface ScannersListHandler {

    ScannersListTableModel getScannersTableModel();

    void setScannersModel(ScannersListTableModel model);

    void onLoadingStarted();

    void onScannersChanged();

    void onScannersFailed(String error);
}
