/*
 * Keeps an ordered list of Integer flags in a CopyOnWriteArrayList, whose iterators work on a
 * snapshot while other threads add. add and the addAll/addFlags paths skip values already present,
 * while the array and copy constructors take what they are given.
 */
package app.marketdata;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntFlags {
    /**
     * One shared, mutable instance: calling add or clear on it changes it for every user of EMPTY.
     */
    public static final IntFlags EMPTY = new IntFlags();
    public final List values;

    public IntFlags() {
        this.values = new CopyOnWriteArrayList();
    }

    /**
     * Copies the array as is, so duplicates stay: new IntFlags(1, 1) holds two entries, whereas
     * calling add(1) twice holds one.
     */
    public IntFlags(Integer... values) {
        this.values = (List)(values != null?new CopyOnWriteArrayList(values):new CopyOnWriteArrayList());
    }

    public IntFlags(IntFlags values) {
        this.values = (List)(values != null?new CopyOnWriteArrayList(values.getValues()):new CopyOnWriteArrayList());
    }

    /**
     * Merges through addFlags, so a value found in several arguments is kept once, and null
     * arguments are skipped.
     */
    public IntFlags(IntFlags... values) {
        this.values = new CopyOnWriteArrayList();
        if(values != null) {
            for(IntFlags intFlags : values){
                this.addFlags(intFlags);
            }
        }
    }

    public IntFlags(IntFlags values, Collection additionalValues) {
        this(values);
        this.addAll(additionalValues);
    }

    /**
     * Returns this, so calls can be chained.
     */
    public IntFlags add(Integer value) {
        if(!this.values.contains(value)) {
            this.values.add(value);
        }

        return this;
    }

    public IntFlags addFlags(IntFlags values) {
        return values == null?this:this.addAll(values.getValues());
    }

    /** The other's flags are added too, as addFlags. */
    public IntFlags addAll(IntFlags values) {
        return addFlags(values);
    }

    /**
     * Casts each element to Integer, so a collection holding another type throws
     * ClassCastException part way through, after the earlier elements were already added.
     */
    public IntFlags addAll(Collection values) {
        if(values == null) {
            return this;
        } else {
            for(Object value : values){
                this.add((Integer)value);
            }
            return this;
        }
    }

    public void clear() {
        this.values.clear();
    }

    /**
     * Returns the live backing list, not a copy; changes made through it show up in this IntFlags.
     */
    public Collection<Integer> getValues() {
        return this.values;
    }

    /** The flags as a list: the live {@link #values}, not a copy. */
    public List<Integer> flags() {
        return this.values;
    }

    /**
     * An empty list gives "[]". Otherwise the values are joined with ", " inside "Int Flags [" and
     * "]"; for example, values 3 and 5 give "Int Flags [3, 5]".
     */
    public String toString() {
        if(this.values.isEmpty()) {
            return "[]";
        } else {
            StringBuilder sb = new StringBuilder(this.values.size() * 16);
            sb.append("Int Flags [");
            Iterator i = this.values.iterator();

            while(i.hasNext()) {
                sb.append(((Integer)i.next()).intValue());
                if(i.hasNext()) {
                    sb.append(", ");
                }
            }

            sb.append(']');
            return sb.toString();
        }
    }

}
