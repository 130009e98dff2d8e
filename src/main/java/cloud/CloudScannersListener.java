package cloud;

import scannerdata.ScannerListener;

/**
 * Hears of the user's scanners kept in the cloud storage: the list came in, or loading it failed.
 * The repository reports a failure as a status of the storage (onStatusChanged).
 */
public interface CloudScannersListener extends ScannerListener {

    void onCloudScannersReceived();

    void onCloudScannersFailed();

    @Override
    default void onStatusChanged() {
        onCloudScannersFailed();
    }
}
