/*
 * Carries the order editor's starting Oe2EditorType across a Parcel by writing its ordinal as a
 * single int.
 */
package app.orderedit

import android.os.Parcel
import android.os.Parcelable
import atws.shared.activity.orders.oe2.Oe2EditorType

/**
 * Parcelable holder of the editor type the order editor starts with.
 */
class OrderEditorParcel(val startingEditorType: Oe2EditorType) : Parcelable {
    /**
     * Reads the int that writeToParcel wrote and indexes values(), so both sides rely on the same
     * order of enum constants.
     */
    constructor(parcel: Parcel) : this(Oe2EditorType.values()[parcel.readInt()])

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(startingEditorType.ordinal)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderEditorParcel> = object : Parcelable.Creator<OrderEditorParcel> {
            override fun createFromParcel(source: Parcel): OrderEditorParcel {
                return OrderEditorParcel(source)
            }

            override fun newArray(size: Int): Array<OrderEditorParcel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
