/*
 * Describes one field of a message form: its security type, whether it is required or read-only, a
 * separator character, and mutable label, hint and enabled state. The field holds an ordered list
 * of keyed entries. Each entry has a category, a group and an ordered set of values. Entries are
 * found by key alone, because entry equality compares keys only.
 */
package control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;

import app.contracts.SecType;

public class MessageField {
    public final SecType type;
    public final boolean required;
    public final boolean readOnly;
    public final char separator;
    public String hint;
    public String label;
    /**
     * The list is raw, and getEntries hands back this same list typed as FieldEntry. Changes made
     * through that list change this field, and only FieldEntry objects should be added.
     */
    public final ArrayList entries = new ArrayList();
    public boolean enabled;

    /**
     * Equality and hash use the key alone. Two entries with the same key but different category,
     * group or values count as the same, so the list lookups match by key.
     */
    public static final class FieldEntry {
        public final String key;
        public String category;
        public String group;
        /**
         * Insertion order is kept and a value added twice is stored once.
         */
        public final LinkedHashSet values = new LinkedHashSet();

        /**
         * A new entry starts with an empty category and the group "Default" until the setters
         * change them.
         */
        public FieldEntry(String key) {
            this.key = key;
            this.category = "";
            this.group = "Default";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final FieldEntry that = (FieldEntry) o;

            return key.equals(that.key);

        }

        @Override
        public int hashCode() {
            return Objects.hash(key);
        }

        public final String getKey() {
            return key;
        }

        public final String getCategory() {
            return category;
        }

        public final LinkedHashSet getValues() {
            return values;
        }

        public final String getGroup() {
            return group;
        }

        public final void setCategory(String category) {
            this.category = category;
        }

        public final void setGroup(String group) {
            this.group = group;
        }
    }

    public MessageField(SecType type, boolean required, boolean readOnly, char separator) {
        this.type = type;
        this.required = required;
        this.readOnly = readOnly;
        this.separator = separator;
    }

    /**
     * Builds a probe entry with only the key set, and relies on key-based equality for the search.
     */
    public boolean containsEntry(String fld) {
        return entries.contains(new FieldEntry(fld));
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    public String getLabel() {
        return label;
    }

    public FieldEntry getEntry(String fieldType) {
        // indexOf gives -1 when no entry has this key, and get(-1) then throws
        // IndexOutOfBoundsException, so callers should check containsEntry first.
        return (FieldEntry) entries.get(entries.indexOf(new FieldEntry(fieldType)));
    }

    public final ArrayList<FieldEntry> getEntries() {
        return entries;
    }

    public final boolean isRequired() {
        return required;
    }

    public String getHint() {
        return hint;
    }

    public final SecType getType() {
        return type;
    }

    public final char getSeparator() {
        return separator;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }
}
