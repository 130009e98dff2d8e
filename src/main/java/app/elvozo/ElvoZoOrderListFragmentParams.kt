/*
 * Carries the three values the order list screen is opened with, and writes them to a Parcel in a
 * fixed order that ParamsCreator reads back: group id string, main order id long, nullable account
 * string.
 */
package app.elvozo

import android.os.Parcel
import android.os.Parcelable

data class ElvoZoOrderListFragmentParams(
    val ocaGroupId: String,
    val mainOrderId: Long,
    val orderAccount: String?,
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(ocaGroupId)
        out.writeLong(mainOrderId)
        out.writeString(orderAccount)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ElvoZoOrderListFragmentParams> = ParamsCreator()
    }

    class ParamsCreator : Parcelable.Creator<ElvoZoOrderListFragmentParams> {
        override fun createFromParcel(parcel: Parcel) = ElvoZoOrderListFragmentParams(
            ocaGroupId = parcel.readString()!!,
            mainOrderId = parcel.readLong(),
            orderAccount = parcel.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<ElvoZoOrderListFragmentParams?>(size)
    }
}
