/*
 * Wraps one SharedPreferences file, either the default one or a private named one. Its typed
 * getters pass their calls through with defaults of 0, false or null. Each put commits
 * synchronously and then tells the registered TelemetryEventSink listeners, while remove tells
 * them first and removes afterwards. A sink that reports isActive is notified by a task posted to
 * the main thread; any other sink is called right away on the caller's thread. copyFrom moves
 * entries between two wrappers without notifying anyone.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import control.TelemetryEventSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import text.StringUtils;
import utils.Logger2;
import utils.ThreadUtils;

// Wraps shared preferences and notifies registered listeners about changes.
public class PreferencesWrapper {

    public final Context context;
    public final SharedPreferences prefs;

    /**
     * A copy-on-write list lets the notify loops run while listeners are added or removed.
     */
    public final List<TelemetryEventSink> listeners = new CopyOnWriteArrayList<TelemetryEventSink>();

    public PreferencesWrapper(String name, Context context) {
        this.context = context;
        // A null name selects the app's default preferences file.
        prefs = name == null ? PreferenceManager.getDefaultSharedPreferences(context) : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public PreferencesWrapper(Context context) {
        this(null, context);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public boolean isEmpty() {
        return prefs.getAll().isEmpty();
    }

    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * A removal reaches sinks through onNotify, while changes use onEvent. Active sinks get the
     * call later on the main thread.
     */
    public final void fireRemoved(final String key) {
        for (final TelemetryEventSink commEventSink : listeners) {
            if (commEventSink.isActive()) {
                ThreadUtils.runInMainThread(new Runnable() {
                    public void run() {
                        notifyRemoved(commEventSink, key);
                    }
                });
            } else {
                commEventSink.onNotify(key);
            }
        }
    }

    public static void notifyRemoved(TelemetryEventSink sink, String key) {
        sink.onNotify(key);
    }

    public final void fireChanged(final String key, final Object value) {
        for (final TelemetryEventSink commEventSink : listeners) {
            if (commEventSink.isActive()) {
                ThreadUtils.runInMainThread(new Runnable() {
                    public void run() {
                        notifyChanged(commEventSink, key, value);
                    }
                });
            } else {
                commEventSink.onEvent(key, value);
            }
        }
    }

    public static void notifyChanged(TelemetryEventSink sink, String key, Object value) {
        sink.onEvent(key, value);
    }

    public final Editor edit() {
        return prefs.edit();
    }

    public void putFloat(String key, final float value) {
        // commit finishes before notifying, so a listener that reads the preferences sees the new
        // value.
        edit().putFloat(key, value).commit();
        fireChanged(key, value);
    }

    public void putInt(String key, int value) {
        edit().putInt(key, value).commit();
        fireChanged(key, value);
    }

    public void putLong(String key, long value) {
        edit().putLong(key, value).commit();
        fireChanged(key, value);
    }

    public void putString(String key, String value) {
        edit().putString(key, value).commit();
        fireChanged(key, value);
    }

    public void putBoolean(String key, boolean value) {
        edit().putBoolean(key, value).commit();
        fireChanged(key, value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean value) {
        return prefs.getBoolean(key, value);
    }

    public void remove(String key) {
        // Listeners hear of the removal before the commit, so a sink called synchronously still
        // reads the old value.
        fireRemoved(key);
        edit().remove(key).commit();
    }

    public void addListener(TelemetryEventSink listener) {
        // A duplicate, judged by equals, is ignored, so a sink is never notified twice for one
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TelemetryEventSink listener) {
        listeners.remove(listener);
    }

    public List<String> getKeys() {
        // Always gives a fresh list, which is empty when the preferences hold nothing.
        return !StringUtils.isEmpty(prefs.getAll()) ? new ArrayList<String>(prefs.getAll().keySet()) : new ArrayList<String>();
    }

    public Map<String, ?> getAll() {
        // Gives an empty HashMap instead of the stored map when nothing is stored.
        return !StringUtils.isEmpty(prefs.getAll()) ? prefs.getAll() : new HashMap<String, Object>();
    }

    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

    public void copyFrom(PreferencesWrapper fromStorage, Set<String> keys) {
        SharedPreferences.Editor to = prefs.edit();
        // A null key set copies every entry. Otherwise only the listed keys are copied. Example:
        // source {a: 1, b: "x"} with keys {b} copies only b, as a String.
        for (Map.Entry<String, ?> param : fromStorage.prefs.getAll().entrySet()) {
            String key = param.getKey();
            if (keys != null) {
                if (!keys.contains(key)) {
                    continue;
                }
            }
            Object v = param.getValue();
            if (v instanceof Boolean) {
                to.putBoolean(key, (Boolean) v);
            } else if (v instanceof Float) {
                to.putFloat(key, (Float) v);
            } else if (v instanceof Integer) {
                to.putInt(key, (Integer) v);
            } else if (v instanceof Long) {
                to.putLong(key, (Long) v);
            } else if (v instanceof String) {
                to.putString(key, (String) v);
            } else {
                Logger2.err(String.format("PreferencesWrapper copy: failed to copy key=%s with value=%s", key, v));
            }
            // Commits after each entry, so the entries copied before any failure are already
            // written.
            to.commit();
        }
    }
}
