/*
 * Exposes a MessageHolder as a PersistentItem. Encoding, decoding and the map conversions all go
 * through the one holder, which uses MAP_FORMAT and takes its delimiter from key when one is
 * given.
 */
package atws.shared.persistent;

import java.util.HashMap;
import java.util.Map;

import vb.Encodable;
import vb.MessageHolder;
import vb.PersistentItem;

/**
 * Base class associating persistent string-keyed storage with MessageHolder class.
 */
public class MapBackedStorage implements PersistentItem, Encodable {
    public MapBackedStorage() {
        this(null);
    }

    public MapBackedStorage(String keyIn) {
        key = keyIn;
    }

    public final String key;

    @Override public String encode() {
        return holder.encode();
    }

    /** The encoded form, as the stores write it to the preferences. */
    public String serialize() {
        return encode();
    }

    @Override public void decode(String str) {
        holder.decode(str);
    }

    /**
     * Returns a new HashMap of the holder's entries, so changes to the map do not reach the
     * holder.
     */
    public Map toMap() {
        Map map = new HashMap();
        for (Map.Entry<String, String> e : holder.entrySet()) {
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }

    /**
     * Replaces the holder's content, clearing the existing entries first.
     */
    public void fromMap(Map map) {
        holder.clear();
        holder.putAll(map);
    }

    public final MessageHolder holder = new MessageHolder() {
        @Override public MessageHolder.MessageFormat2 getFormat() { return MAP_FORMAT; }
        // key is read on every call rather than when the holder is built. This matters because the
        // field initializer runs before the constructor assigns key.
        @Override public String getDelimiter() { return key != null ? key : super.getDelimiter(); }
    };
}
