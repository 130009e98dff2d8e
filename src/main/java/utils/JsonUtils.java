package utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * JSON parsing (Gson) and the small collection and view helpers that go with it.
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    /** The object a JSON text describes, or null for null or unparseable text. */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            Logger2.err("JsonUtils.fromJson: cannot parse " + type.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    public static <T> T parse(String json, Class<T> type) {
        return fromJson(json, type);
    }

    /** The items of a JSON array, for a for-each loop; null gives none. */
    public static Iterable<Object> iterate(final JSONArray array) {
        return () -> new Iterator<Object>() {
            private int m_index;

            @Override
            public boolean hasNext() {
                return array != null && m_index < array.length();
            }

            @Override
            public Object next() {
                return array.opt(m_index++);
            }
        };
    }

    public static Iterable<Object> iterator(JSONArray array) {
        return iterate(array);
    }

    /** The items' texts separated by ", ". */
    public static String listToString(Collection items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }

    /** Adds the value to the key's collection, creating it (a list) when absent; no duplicates. */
    public static <K, V> void addToMultiMap(Map<K, ? extends Collection<V>> map, K key, V value) {
        Collection<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<>();
            ((Map<K, Collection<V>>) map).put(key, values);
        }
        if (!values.contains(value)) {
            values.add(value);
        }
    }

    /** Removes the key's values that match; the key goes when none is left. */
    public static <K, V> void removeFromMultiMap(Map<K, ? extends Collection<V>> map, K key, Predicate<V> matches) {
        Collection<V> values = map.get(key);
        if (values == null) {
            return;
        }
        values.removeIf(matches);
        if (values.isEmpty()) {
            map.remove(key);
        }
    }

    public static <K, V> void addValue(Map<K, V> map, K key, V value) {
        map.put(key, value);
    }

    /** Removes the key when its value matches. */
    public static <K, V> void removeValueIf(Map<K, V> map, K key, Predicate<V> matches) {
        V value = map.get(key);
        if (value != null && matches.test(value)) {
            map.remove(key);
        }
    }

    /** Moves the item at from to position to, shifting the items between. */
    public static void move(List list, int from, int to) {
        if (from == to) {
            return;
        }
        if (from < to) {
            Collections.rotate(list.subList(from, to + 1), -1);
        } else {
            Collections.rotate(list.subList(to, from + 1), 1);
        }
    }

    public static void moveItem(List list, int from, int to) {
        move(list, from, to);
    }

    public static View inflate(ViewGroup parent, int layoutId) {
        return inflate(parent, layoutId, false);
    }

    public static View inflate(ViewGroup parent, int layoutId, boolean attachToParent) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, attachToParent);
    }

    public static View inflateInto(ViewGroup parent, int layoutId, boolean attachToParent) {
        return inflate(parent, layoutId, attachToParent);
    }

    public static View inflateLayout(ViewGroup parent, int layoutId) {
        return inflate(parent, layoutId, false);
    }

    /** Shows the layout over the container and fades it out; with remove set it then goes. */
    public static View flashView(final ViewGroup container, int layoutId, final boolean remove) {
        final View flash = LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
        container.addView(flash);
        flash.setAlpha(1f);
        flash.animate().alpha(0f).setDuration(600).withEndAction(() -> {
            if (remove) {
                container.removeView(flash);
            }
        }).start();
        return flash;
    }
}
