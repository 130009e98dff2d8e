/*
 * Wraps one incoming request with two identifiers for it. The object key comes from the subclass's
 * deriveKey when a source is given, otherwise from the key argument; if the key is still null, a
 * warning is logged and generateKey supplies one. A numeric key is parsed separately from the
 * request's ID field and can be replaced later through setNumericKey.
 */
package utils;

import messages.BaseRequest;
import app.tagging.FieldTags;
import text.StringUtils;

import java.util.List;

public abstract class BaseDataRecord {

    public final BaseRequest source;
    public final Object key;
    /**
     * Null when there is no source, when the ID field is empty or holds a '-', or when the text is
     * not a valid long.
     */
    public Long longKey;

    public BaseDataRecord(BaseRequest source) {
        this(source, null);
    }

    /**
     * With a non-null source, the key argument is discarded, even if deriveKey returns null.
     * deriveKey and generateKey run inside this super constructor, before any subclass field
     * initializers.
     */
    public BaseDataRecord(BaseRequest source, Object key) {

        this.source = source;
        if (source != null) {
            key = deriveKey(source);
        }

        if (key == null) {
            Logger2.warning("BaseDataRecord key was not initialized from messages or incoming id. Random key will be used");
        }
        this.key = key != null ? key : generateKey();

        String ln = source != null ? FieldTags.ID.getValue(source) : null;
        // ID "1234" gives 1234. "-5" and "1-2" give null without parsing. "12a" reaches
        // parseLongKey, which logs and returns null.
        this.longKey = !StringUtils.isNotEmpty(ln) || ln.indexOf('-') != -1 ? null : parseLongKey(ln);
    }

    /**
     * Null or empty text returns null silently. Text that is not a long, or is out of long range,
     * is logged and returns null.
     */
    public static Long parseLongKey(String longString) {
        Long result = null;
        try {
            if (StringUtils.isNotEmpty(longString)) {
                result = new Long(Long.parseLong(longString));
            }
        } catch (NumberFormatException e) {
            Logger2.err("Unable to convert string to long: " + longString);
        }
        return result;
    }

    public Long getNumericKey() {
        return longKey;
    }

    /** The id of the order (or alert) this record holds: its numeric key. */
    public Long getOrderId() {
        return getNumericKey();
    }

    public abstract Object deriveKey(BaseRequest source);

    public abstract Object generateKey();

    public Object getKey() {
        return key;
    }

    public BaseRequest getSource() {
        return source;
    }

    public void setNumericKey(Long longKey) {
        this.longKey = longKey;
    }

    public List getRelated() {
        // Needs a record built with a non-null source.
        return source.getFields();
    }

    public abstract void merge(final BaseDataRecord other);

    @Override
    public String toString() {
        return "BaseDataRecord[" + getSource() + "]";
    }

}
