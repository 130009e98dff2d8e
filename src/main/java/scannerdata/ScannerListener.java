package scannerdata;

/** Hears of the cloud scanners: a status from the cloud, or a new list. */
public interface ScannerListener {
    void onStatusChanged();

    void onScannersChanged();
}
