/*
 * Collects pending field changes as a set of records, each holding a tag, an optional parent tag
 * and the old and new values. updateChange fills in a missing parent tag from the columns
 * descriptor when one is available. It then drops an earlier record for the same tag stored
 * without a parent, and adds the new record. The readers scan a copy of the set by parent tag to
 * return a value pair, list the parent tags present, or report whether any change actually
 * differs.
 */
package control;

import app.tagging.FieldTags;
import text.Logger;
import text.StringUtils;
import utils.Logger2;
import utils.MarginConfig;
import utils.NamedLogger;

import column.WebAppColumnsDescriptorWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * All pending change requests: fix tag -> parent tag -> {old value, new value}
 */
public class MktDataChangesSet extends HashSet implements messages.FieldChanges {
    /**
     * updateChange neither looks up a parent for this tag nor logs it as missing.
     */
    public static final Collection ignoredTags = Collections.singletonList(FieldTags.UNLISTED_TAG.getValue());

    public static class MktDataChange {
        public final Integer tag;
        public final Integer parentTag;
        public final Object oldValue;
        public final Object newValue;

        public MktDataChange(Integer tag, Integer parentTag, Object oldValue, Object newValue) {
            this.tag = tag;
            this.parentTag = parentTag;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public static Integer getTag(MktDataChange c) {
            return c.tag;
        }

        public static Integer getParentTag(MktDataChange c) {
            return c.parentTag;
        }

        public static Object getNewValue(MktDataChange c) {
            return c.newValue;
        }

        public static Object getOldValue(MktDataChange c) {
            return c.oldValue;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof MktDataChange)) {
                return false;
            }
            MktDataChange c = (MktDataChange) obj;
            // values are compared by identity only
            return StringUtils.equal(tag, c.tag) && StringUtils.equal(parentTag, c.parentTag) &&
                    newValue == c.newValue && oldValue == c.oldValue;
        }

        @Override
        public final int hashCode() {
            // tag must not be null, or hashing throws NullPointerException when the record is
            // added. For example, tag 5 with parent 2 and null values gives 5*3+2 = 17.
            int hash = tag.hashCode();

            hash = (parentTag != null) ? hash * 3 + parentTag.hashCode() : hash;
            hash = (newValue != null) ? hash * 5 + newValue.hashCode() : hash;
            hash = (oldValue != null) ? hash * 7 + oldValue.hashCode() : hash;

            return hash;
        }
    }


    public final Logger changesLog = new NamedLogger( "MktDataChangesSet");

    public void updateChange(Integer tag, Integer parentTag, Object oldValue, Object newValue) {
        MktDataChange remove = null;
        // The parent is looked up only when none was given and the tag is not ignored. If the
        // descriptor instance is null, the parent stays null.
        if (parentTag == null && !ignoredTags.contains(tag)) {
            WebAppColumnsDescriptorWrapper column = WebAppColumnsDescriptorWrapper.instance();
            if (column != null) {
                parentTag = column.findParentTag(tag);
            }
        }
        if (parentTag != null) {
            // a change with a known parent tag replaces the one stored without it
            for (Iterator it = iterator(); it.hasNext();) {
                MktDataChange prev = (MktDataChange) it.next();
                if (StringUtils.equal(MktDataChange.getTag(prev), tag) && MktDataChange.getParentTag(prev) == null) {
                    remove = prev;
                    // The loop stops at the first match, so only one parentless record is removed.
                    // Removal happens after the loop, so the set is not changed while it is being
                    // iterated.
                    break;
                }
            }
            if (remove != null) {
                remove(remove);
            }
        }

        // This is reached only when the parent is still unknown after the lookup, and only when
        // the logger logs everything.
        if (parentTag == null && changesLog.logAll() && !ignoredTags.contains(tag)) {
            changesLog.log( " MktDataChangesSet.add Flag for fixTag: " + tag + " was not found. " +
                            "Probably it will be updated");
        }
        // HashSet.add leaves the set unchanged if an equal record, meaning the same tags and the
        // identical value objects, is already present.
        add(new MktDataChange(tag, parentTag, oldValue, newValue));
    }


    public MarginConfig  findValue(Integer parentTag) {
        // The scan runs over a copy, so changes to the set during the loop do not affect the
        // iteration.
        final Collection toCopy = new HashSet(this);
        for (Iterator i = toCopy.iterator(); i.hasNext();) {
            MktDataChange mktChange = (MktDataChange) i.next();
            // Integer.MIN_VALUE is the default passed for a record without a parent. A null
            // argument throws NullPointerException at intValue. With several records for one
            // parent, the one returned depends on hash order.
            if (Logger2.intOrDefault(MktDataChange.getParentTag(mktChange), Integer.MIN_VALUE) == parentTag.intValue()) {
                return new MarginConfig(MktDataChange.getOldValue (mktChange), MktDataChange.getNewValue (mktChange));
            }
        }
        return null;
    }

    public Collection getTags() {
        // Only non-null parent tags are collected, and duplicates collapse into one entry in the
        // new set.
        final Set toCopy = new HashSet(this);
        final Set ret = new HashSet();
        for (Iterator i = toCopy.iterator(); i.hasNext();) {
            MktDataChange mktChange = (MktDataChange) i.next();
            if (MktDataChange.getParentTag(mktChange) != null) {
                ret.add(MktDataChange.getParentTag(mktChange));
            }
        }
        return ret;
    }

    public boolean hasPendingChange(int tag) {
        final Collection toCopy = new HashSet(this);
        for (Iterator i = toCopy.iterator(); i.hasNext();) {
            MktDataChange mktChange = (MktDataChange) i.next();
            if (Logger2.intOrDefault(MktDataChange.getParentTag(mktChange), Integer.MIN_VALUE) == tag) {
                Object oldValue = MktDataChange.getOldValue(mktChange);
                Object newValue = MktDataChange.getNewValue (mktChange);
                // A record counts only if its old and new values differ. Old "1" and new "1" give
                // false, while old "1" and new "2" give true.
                if (!StringUtils.equal(oldValue, newValue)) {
                    return true;
                }
            }
        }
        return false;
    }
}
