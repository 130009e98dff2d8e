/*
 * Keeps the cloud scanner list: requestScanners downloads the "tws.scan" bucket on
 * CloudWorkerThread, and CloudScannersCallback fills scanners, sets dataLoaded and ready, and
 * notifies the single registered listener. Separately, a cache of ScannerBlob name and payload
 * pairs is read from user persistent storage once storage is available; payloads of cached entries
 * whose names match downloaded display names are updated and written back. LOCK guards only
 * creation and clearing of the singleton; flags and lists are plain fields set by the callback.
 */
package app.scanner;

import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import cloud.CloudStorage;
import cloud.CloudWorkerThread;
import control.ConnectionController;
import scannerdata.ScannerBlob;
import scannerdata.ScannerListener;
import text.DelimitedTokenizer;
import utils.Logger2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerRepository {

    public static final Object LOCK = new Object();

    public static ScannerRepository instance;

    public boolean dataLoaded = false;
    public boolean ready = false;

    public ScannerListener listener;
    public ArrayList scanners;
    public CopyOnWriteArrayList cachedScanners;

    public static void clearInstance() {
        synchronized (LOCK) {
            instance = null;
        }
    }

    /**
     * The local copy keeps a clearInstance between the check and the return from yielding null.
     * Every call also runs loadFromStorage, which does work only until the cache has been built.
     */
    public static ScannerRepository getInstance() {
        ScannerRepository scannerRepository = instance;
        if (scannerRepository == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ScannerRepository();
                }
                scannerRepository = instance;
            }
        }

        scannerRepository.loadFromStorage();

        return scannerRepository;
    }

    public boolean isReady() {
        return ready;
    }

    public ArrayList getScanners() {
        return scanners;
    }

    /**
     * Only one listener is kept, so a new request replaces the old one. Once data is loaded the
     * listener is called at once on the calling thread; until then each call schedules another
     * download.
     */
    public void requestScanners(ScannerListener listener) {
        this.listener = listener;

        if (dataLoaded) {
            listener.onScannersChanged();
        } else {

            CloudWorkerThread.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final CloudStorage cloudStorage = ConnectionController.getInstance().getSessionState();
                    // With no session the download is skipped and the listener is never called.
                    if (cloudStorage == null) {
                        Logger2.info("'getScannersFromCloud' failed since CloudStorageManager is already destroyed.");
                        return;
                    }

                    CloudScannersCallback callback = new CloudScannersCallback();

                    cloudStorage.downloadFromBucket("tws.scan", cloudStorage.getEndpoint(), callback);
                }
            });
        }
    }

    /**
     * The cache is built only once; while storage is null it stays null and later getInstance
     * calls try again. Storage holds one "name|payload" line per scanner.
     */
    public final void loadFromStorage() {
        PersistentStorage storage = UserPersistentStorage.getInstance();

        if (cachedScanners == null && storage != null) {

            cachedScanners = new CopyOnWriteArrayList<>();

            String jsonScannerArray = storage.getScannersData();

            if (jsonScannerArray != null) {
                DelimitedTokenizer scanners = new DelimitedTokenizer(jsonScannerArray, "\n");

                while (scanners.hasNext()) {
                    ScannerBlob scanner = parseScanner(scanners.next());
                    if (scanner != null) {
                        cachedScanners.add(scanner);
                    }
                }
            }
        }
    }

    public void removeListener(ScannerListener listener) {
        if (this.listener == listener)
            this.listener = null;
    }

    public final void saveToStorage() {
        PersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null) {

            StringBuffer sb = new StringBuffer();

            // For an empty cache len is -1, the loop never runs and an empty string is stored. The
            // newline goes between entries only, so a cache of two writes "a|x\nb|y".
            int len = cachedScanners.size() - 1;

            for (int i = 0; i <= len; i++) {
                ScannerBlob scanner = (ScannerBlob) cachedScanners.get(i);
                sb.append(scanner.getName());
                sb.append("|").append(scanner.getPayload());

                if (i < len)
                    sb.append("\n");
            }

            storage.putScannersData(sb.toString());
        }
    }

    /**
     * Only the first two tokens are used: a line such as "Gainers|data" gives a blob named Gainers
     * with payload data, and a line with fewer than two tokens returns null and is skipped by
     * loadFromStorage.
     */
    public final ScannerBlob parseScanner(String scanner) {
        DelimitedTokenizer tk = new DelimitedTokenizer(scanner, "|");

        ArrayList list = new ArrayList();

        while (tk.hasNext()) {
            list.add(tk.next());
        }

        if (list.size() > 1) {
            return new ScannerBlob((String)list.get(0), (String)list.get(1));
        }

        return null;
    }

    public class CloudScannersCallback extends CloudStorage.DataCallback {

        @Override
        public void onStatus(String status) {
            // Ready is set for any status string; this is the flag DefaultScannerManager.isEnabled
            // checks.
            ready = true;

            ScannerListener thisListener = listener;

            if (thisListener != null) {
                thisListener.onStatusChanged();
            }
        }

        @Override
        public void onData(byte[] data) {
            try {
                // Uses the platform default charset. Only MOSAIC and ADVSCAN entries are kept; for
                // each, the first cached blob with the same display name gets the new payload.
                String response = new String(data);
                JSONArray array = new JSONArray(response);

                ArrayList scannerList = new ArrayList();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);

                    String type = item.getString("type");

                    if (type.equals("MOSAIC") || type.equals("ADVSCAN")) {
                        scannerList.add(new ScannerBlob(item.getString("displayName"), item.getString("payload")));

                        if (cachedScanners != null) {

                            for (Iterator iterator = cachedScanners.iterator(); iterator.hasNext(); ) {
                                ScannerBlob cachedBlob = (ScannerBlob) iterator.next();

                                if (cachedBlob.getName().equals(item.getString("displayName"))) {

                                    cachedBlob.setPayload(item.getString("payload"));
                                    break;
                                }
                            }
                        }
                    }
                }
                // The list is replaced only when the whole array parses; on a JSON error the old
                // list stays, yet dataLoaded is still set, the cache is still saved with any
                // payloads updated before the error, and the listener is notified.
                scanners = scannerList;

            } catch (JSONException e) {
                Logger2.warn("Incoming JSON is invalid and cannot be parsed: " + e.getMessage());
            }

            if (cachedScanners != null) {

                saveToStorage();
            }

            dataLoaded = true;

            ScannerListener thisListener = listener;

            if (thisListener != null) {
                thisListener.onScannersChanged();
            }
        }

        @Override
        public void onComplete() {
            // Leaves an empty list rather than null, so listeners see no scanners.
            scanners = new ArrayList();

            dataLoaded = true;

            ScannerListener thisListener = listener;

            if (thisListener != null) {
                thisListener.onScannersChanged();
            }
        }

        @Override
        public void onProgress(int percent) {
        }
    }
}
