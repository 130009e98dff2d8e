/*
 * Holds a label with its creation time and lets Android pass the pair between components as a
 * Parcelable.
 */
package orders;

import android.os.Parcel;
import android.os.Parcelable;

public class LabelTimestamp implements Parcelable {
    public final String label;
    public final long creationTime;


    public LabelTimestamp(String label, long creationTime) {
        this.label = label;
        this.creationTime = creationTime;
    }

    public String getLabel() {
        return label;
    }

    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The label goes first and the time second because createFromParcel reads them back in
        // that order; changing one side alone would misread the parcel.
        dest.writeString(label);
        dest.writeLong(creationTime);
    }

    public static final Parcelable.Creator<LabelTimestamp> CREATOR
            = new Parcelable.Creator<LabelTimestamp>() {
        public LabelTimestamp createFromParcel(Parcel in) {
            return new LabelTimestamp(in.readString(), in.readLong());
        }

        public LabelTimestamp[] newArray(int size) {
            return new LabelTimestamp[size];
        }
    };
}
