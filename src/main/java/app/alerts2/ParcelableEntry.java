/*
 * Wraps an Alert.AlertCondition so it can travel in a Parcel, writing and reading its seven fields
 * in one fixed order.
 */
package app.alerts2;

import android.os.Parcel;
import android.os.Parcelable;

import app.alerts.Alert;

public class ParcelableEntry implements Parcelable {
    public static final Creator<ParcelableEntry> CREATOR = new Creator<ParcelableEntry>() {
        public ParcelableEntry createFromParcel(Parcel in) {
            // Parcel creation always goes through the plain Parcel constructor; the host argument
            // is not kept.
            return new ParcelableEntry(in, (FeedbackButtonHost) null);
        }

        public ParcelableEntry[] newArray(int size) {
            return new ParcelableEntry[size];
        }
    };
    public final Alert.AlertCondition entry;

    public ParcelableEntry(Parcel in, FeedbackButtonHost host) {
        this(in);
    }

    public ParcelableEntry(Alert.AlertCondition entry) {
        this.entry = entry;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misaligns every later field.
     */
    public ParcelableEntry(Parcel parcel) {
        entry = new Alert.AlertCondition();
        entry.setId(parcel.readInt());
        entry.setSymbol(parcel.readString());
        entry.setExchange(parcel.readString());
        entry.setOperator(parcel.readString());
        entry.setCondType(parcel.readInt());
        entry.setValue(parcel.readString());
        entry.setCurrency(parcel.readString());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(entry.getId());
        out.writeString(entry.getSymbol());
        out.writeString(entry.getExchange());
        out.writeString(entry.getOperator());
        // A null condition type is written as -1, so the reader passes -1 to setCondType instead
        // of null.
        int ordinal = entry.getCondType() != null ? entry.getCondType().intValue() : -1;
        out.writeInt(ordinal);
        out.writeString(entry.getValue());
        out.writeString(entry.getCurrency());
    }

    public Alert.AlertCondition getEntry() {
        return entry;
    }
}
