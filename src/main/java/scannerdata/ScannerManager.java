/*
 * Keeps one shared list of the user's scanner entries and the instrument catalogue that the server
 * sends. getScanners builds the scanner list lazily from the stored JSON, setInstruments rebuilds
 * it so that each entry points at the loaded instruments, and save writes it back through
 * setDefaultScanner. requestInstruments skips sending while an earlier request is pending, and its
 * reply ends in setInstruments or onInstrumentsError, each of which calls every registered
 * listener of both kinds. The scanner list is guarded by this object's lock, while the instrument
 * list and the request flag are volatile so that isLoaded and requestInstruments can read them
 * without it.
 */
package scannerdata;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's scanners, stored as a JSON array of their definitions in the setting behind
 * getDefaultScanner, and the instruments that the server offers for scanning. Listeners hear
 * when the instruments arrive.
 */
public abstract class ScannerManager implements ScannerRepository {
    public static ScannerManager instance;

    /**
     * Null until first built; after that it is replaced only under the lock, by setInstruments.
     */
    private List m_scanners;
    private volatile List m_instruments;
    /**
     * Set while an instruments request is pending so that repeated subscribe calls don't send
     * again; only a failure clears it, since a success makes isLoaded true.
     */
    private volatile boolean m_requested;
    /**
     * Copy-on-write lists, so a listener can be added during a callback without disturbing the
     * loop that is calling listeners.
     */
    private final List<Listener> m_listeners = new CopyOnWriteArrayList<>();
    private final List<ScannerListener> m_scannerListeners = new CopyOnWriteArrayList<>();

    public abstract boolean isEnabled();

    public abstract void reset();

    /** The cloud scanners, or null when the cloud is off. */
    public abstract List getScannerList();

    public abstract void setCloudEnabled(boolean enable);

    public abstract boolean isCloudEnabled();

    /** The stored scanners. */
    public abstract String getDefaultScanner();

    public abstract void setDefaultScanner(String scanner);

    @Override
    public List getInstruments() {
        return m_instruments;
    }

    /** Takes the instruments from the server and tells the listeners. */
    public void setInstruments(List instruments) {
        synchronized (this) {
            m_instruments = instruments;
            // A list that was never built is left for getScanners to build later. An existing list
            // goes through serialize and parse so that entries holding placeholder instruments get
            // the real ones; unsaved edits survive, but new ScannerEntry objects replace the old
            // ones, so removeScanner with an entry held from before this call finds nothing.
            if (m_scanners != null) {
                m_scanners = new CopyOnWriteArrayList(parse(serialize(m_scanners), instruments));
            }
        }
        // Listeners are called outside the synchronized block, so callbacks run without this
        // object's lock held.
        for (Listener listener : m_listeners) {
            listener.onLoaded();
        }
        for (ScannerListener listener : m_scannerListeners) {
            listener.onScannerInstruments();
        }
    }

    /**
     * Asks the backend for the instruments once, unless they are there: "SP", whose reply's JSON_PAYLOAD is
     * [{"code", "label", "types": [{"code", "label"}]}]; a failure goes to the listeners and lets a later call ask again.
     */
    public void requestInstruments() {
        // The flag is set before sending, so a second call made while the reply is outstanding
        // returns here.
        if (isLoaded() || m_requested) {
            return;
        }
        m_requested = true;
        control.ConnectionController.getInstance().sendMessage(new messages.BaseRequest("SP"), new messaging.HeartbeatCallback() {
            @Override
            public void onMessage(messages.FixMessage message) {
                // An error text in the reply, a malformed payload or a missing key all end in
                // onFail; only a fully parsed reply reaches setInstruments.
                String error = app.tagging.FieldTags.ERROR_TEXT.getString(message.getFields());
                try {
                    if (error == null) {
                        JSONArray array = new JSONArray(app.tagging.FieldTags.JSON_PAYLOAD.getString(message.getFields()));
                        List instruments = new ArrayList();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.getJSONObject(i);
                            // getJSONArray and getString throw when a key is missing, so one
                            // incomplete instrument drops the whole reply rather than just that
                            // instrument.
                            JSONArray types = json.getJSONArray("types");
                            List scannerTypes = new ArrayList();
                            for (int j = 0; j < types.length(); j++) {
                                scannerTypes.add(new SubscriptionEntryImpl(types.getJSONObject(j).getString("code"), types.getJSONObject(j).getString("label")));
                            }
                            instruments.add(new InstrumentScanners(json.getString("code"), json.getString("label"), scannerTypes));
                        }
                        setInstruments(instruments);
                        return;
                    }
                } catch (JSONException | RuntimeException e) {
                    error = "bad instruments reply: " + e.getMessage();
                }
                onFail(error);
            }

            @Override
            public void onFail(String reason) {
                // Cleared before the listeners hear the error, so a listener that reacts by
                // calling requestInstruments sends a new request.
                m_requested = false;
                onInstrumentsError(reason);
            }
        });
    }

    /** Tells the listeners that the instruments could not be had. */
    public void onInstrumentsError(String error) {
        for (Listener listener : m_listeners) {
            listener.onError(error);
        }
        for (ScannerListener listener : m_scannerListeners) {
            listener.onError(error);
        }
    }

    @Override
    public boolean isLoaded() {
        return m_instruments != null;
    }

    @Override
    public synchronized List getScanners() {
        // Built on first use. If the instruments haven't arrived yet, parse gives entries
        // placeholder instruments, and setInstruments later swaps in the real ones.
        if (m_scanners == null) {
            m_scanners = new CopyOnWriteArrayList(parse(getDefaultScanner(), m_instruments));
        }
        return m_scanners;
    }

    @Override
    public List getItems() {
        return getScanners();
    }

    public List getScannerItems() {
        return getScanners();
    }

    @Override
    public List getBlobs() {
        return getScannerList();
    }

    @Override
    public void insertScanner(ScannerEntry entry, int index) {
        List scanners = getScanners();
        // The index is clamped to 0..size: with 3 scanners, index 7 appends at position 3 and
        // index -2 inserts at 0.
        scanners.add(Math.max(0, Math.min(index, scanners.size())), entry);
    }

    @Override
    public void add(ScannerEntry entry, int index) {
        insertScanner(entry, index);
    }

    @Override
    public void removeScanner(ScannerEntry entry) {
        getScanners().remove(entry);
    }

    @Override
    public void clear() {
        getScanners().clear();
    }

    @Override
    public void save() {
        // Nothing is stored until this runs, so insertScanner, removeScanner and clear change only
        // the list in memory.
        setDefaultScanner(serialize(getScanners()));
    }

    @Override
    public void subscribe(Listener listener) {
        // A listener is registered only once, but each call sends it onLoaded again when the
        // instruments are there. The following requestInstruments call does nothing if the
        // instruments are loaded or a request is pending.
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
        if (isLoaded()) {
            listener.onLoaded();
        }
        requestInstruments();
    }

    @Override
    public void addListener(ScannerListener listener) {
        if (!m_scannerListeners.contains(listener)) {
            m_scannerListeners.add(listener);
        }
        if (isLoaded()) {
            listener.onScannerInstruments();
        }
        requestInstruments();
    }

    public void removeListener(ScannerListener listener) {
        m_scannerListeners.remove(listener);
    }

    /** The scanners as a JSON array of their named definitions; blobs are kept by the cloud. */
    static String serialize(List scanners) {
        JSONArray array = new JSONArray();
        try {
            for (Object o : scanners) {
                // Each entry's definition gets its display name under "name", which parse reads
                // back as the entry's name.
                if (o instanceof ScannerEntry) {
                    ScannerTypeEntry type = ((ScannerEntry) o).getTypeEntry();
                    JSONObject json = type.getDefinition();
                    json.put("name", type.getName());
                    array.put(json);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /** Reads what serialize wrote; entries whose instrument isn't known get one labelled by code. */
    static List parse(String stored, List instruments) {
        List result = new ArrayList();
        if (stored == null || stored.length() == 0) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                // Each entry is read in its own try, so a bad entry is logged and skipped while
                // the rest load. Text that isn't a JSON array at all is logged by the outer catch
                // and gives an empty list.
                try {
                    JSONObject json = array.getJSONObject(i);
                    ScannerTypeEntry type = ScannerTypeEntry.fromJson(json.optString("name", null), json);
                    // An instrument code not among the loaded ones, or any code while instruments
                    // are null, gets a new InstrumentScanners whose code and label are both that
                    // code and which offers no scanner types.
                    int index = ScannerUtils.indexOfCode(instruments, type.getInstrument());
                    InstrumentScanners instrument = index >= 0 ? (InstrumentScanners) instruments.get(index)
                            : new InstrumentScanners(type.getInstrument(), type.getInstrument(), null);
                    result.add(new ScannerEntry(type, instrument));
                } catch (JSONException e) {
                    utils.Logger2.err("ScannerManager: stored scanner " + i + " can't be read: " + e);
                }
            }
        } catch (JSONException e) {
            utils.Logger2.err("ScannerManager: stored scanners can't be read: " + e);
        }
        return result;
    }
}
