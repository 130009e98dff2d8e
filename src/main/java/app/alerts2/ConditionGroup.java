/*
 * Holds a named group of condition entries with enabled and locked flags, and carries it between
 * Android components as a Parcelable. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them: name, id, item list, enabled, description, locked. Both must change
 * together, or fields will be read into the wrong slots.
 */
package app.alerts2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ConditionGroup implements Parcelable {

    public final String name;
    public final String id;
    /**
     * This is a raw list, and writeTypedList needs every element to be Parcelable. A group read
     * back from a Parcel holds ParcelableEntry instances.
     */
    public final ArrayList items;
    public final boolean enabled;
    public final String description;
    public final boolean locked;

    public ConditionGroup(String name, String id, ArrayList items, boolean enabled, String description, boolean locked) {
        this.name = name;
        this.id = id;
        this.items = items;
        this.enabled = enabled;
        this.description = description;
        this.locked = locked;
    }

    public ConditionGroup(Parcel in) {
        this.name = in.readString();
        this.id = in.readString();
        this.items = new ArrayList();
        // Reading goes through ParcelableEntry.CREATOR, so each written item is expected to have
        // been a ParcelableEntry.
        in.readTypedList(items, ParcelableEntry.CREATOR);
        // Booleans travel as ints. Any nonzero value reads back as true, which matches the 1 or 0
        // that writeToParcel writes.
        this.enabled = in.readInt() != 0;
        this.description = in.readString();
        this.locked = in.readInt() != 0;
    }

    public ArrayList getItems() { return items; }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.id);
        dest.writeTypedList(items);
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeString(this.description);
        dest.writeInt(this.locked ? 1 : 0);
    }

    public static final Creator<ConditionGroup> CREATOR = new Creator<ConditionGroup>() {
        @Override
        public ConditionGroup createFromParcel(Parcel source) {
            return new ConditionGroup(source);
        }

        @Override
        public ConditionGroup[] newArray(int size) {
            return new ConditionGroup[size];
        }
    };
}
