package scannerdata;

import java.util.List;

/** The user's scanners and the instruments that scanners can be built for. */
public interface ScannerRepository {

    /** Hears when the instruments have loaded, or failed to. */
    interface Listener {
        void onError(String error);

        void onLoaded();
    }

    /** Hears when the instruments are there, so a scanner page can subscribe. */
    interface ScannerListener {
        void onScannerInstruments();

        void onError(String error);
    }

    /** The instruments (InstrumentScanners), or null while they haven't loaded. */
    List getInstruments();

    boolean isLoaded();

    /** The user's scanners, in their order. */
    List getScanners();

    List getItems();

    /** The cloud scanners (ScannerBlob), or null when there are none to show. */
    List getBlobs();

    void insertScanner(ScannerEntry entry, int index);

    void add(ScannerEntry entry, int index);

    void removeScanner(ScannerEntry entry);

    void clear();

    /** Stores the user's scanners. */
    void save();

    void subscribe(Listener listener);

    void addListener(ScannerListener listener);
}
