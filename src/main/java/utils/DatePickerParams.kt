/*
 * Carries one item's date choice through a Parcel, so it can be put into fragment arguments and
 * results.
 */
package utils

import android.os.Parcel
import android.os.Parcelable

/** A date to pick for an item: month 1-12; minMillis is the earliest selectable day (epoch ms). */
data class DatePickerParams(val itemId: String, val year: Int, val month: Int, val day: Int, val minMillis: Long) : Parcelable {

    /**
     * The write order (itemId, year, month, day, minMillis) must match the read order in
     * createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(itemId)
        dest.writeInt(year)
        dest.writeInt(month)
        dest.writeInt(day)
        dest.writeLong(minMillis)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DatePickerParams> {
            // A null itemId read from the parcel becomes an empty string.
            override fun createFromParcel(p: Parcel) = DatePickerParams(p.readString() ?: "", p.readInt(), p.readInt(), p.readInt(), p.readLong())
            override fun newArray(size: Int) = arrayOfNulls<DatePickerParams>(size)
        }
    }
}
