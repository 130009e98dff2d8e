/*
 * A parcelable data class that carries an item id together with the hour and minute a time picker
 * starts at or returns.
 */
package utils

import android.os.Parcel
import android.os.Parcelable

/** A time of day to pick for an item (hour 0-23). */
data class TimePickerParams(val itemId: String, val hour: Int, val minute: Int) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order itemId, hour, minute must match the read order in createFromParcel.
        dest.writeString(itemId)
        dest.writeInt(hour)
        dest.writeInt(minute)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TimePickerParams> {
            // A null itemId read back from the parcel becomes "".
            override fun createFromParcel(p: Parcel) = TimePickerParams(p.readString() ?: "", p.readInt(), p.readInt())
            override fun newArray(size: Int) = arrayOfNulls<TimePickerParams>(size)
        }
    }
}
