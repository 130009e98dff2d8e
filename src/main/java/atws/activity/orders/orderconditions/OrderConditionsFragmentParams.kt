/*
 * Carries the order-conditions screen's setup values across an Android Parcel. writeToParcel
 * writes the ten fields in declaration order, and the nested creator, exposed as CREATOR, reads
 * them back in that same order to rebuild an equal instance. Booleans travel as 1 or 0 ints.
 */
package atws.activity.orders.orderconditions

import android.os.Parcel
import android.os.Parcelable

data class OrderConditionsFragmentParams(
    val orderConditionsMessageJson: String?,
    val availableConditionListJson: String,
    val isConditionalCancellationAllowed: Boolean,
    val isOutsideTradingHoursAllowed: Boolean,
    val timeInForceTokenDisplayName: String,
    val useListAnimations: Boolean,
    val isModifyMode: Boolean,
    val selectedAccountOrAllocId: String,
    val contractConidEx: String,
    val cancelIfSupportedOrderTypeDisplayNames: List<String>
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * This write order must match createFromParcel exactly. Swapping or adding a field here
     * without the same change there shifts every later read. Only orderConditionsMessageJson may
     * be null.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(orderConditionsMessageJson)
        out.writeString(availableConditionListJson)
        out.writeInt(if (isConditionalCancellationAllowed) 1 else 0)
        out.writeInt(if (isOutsideTradingHoursAllowed) 1 else 0)
        out.writeString(timeInForceTokenDisplayName)
        out.writeInt(if (useListAnimations) 1 else 0)
        out.writeInt(if (isModifyMode) 1 else 0)
        out.writeString(selectedAccountOrAllocId)
        out.writeString(contractConidEx)
        out.writeStringList(cancelIfSupportedOrderTypeDisplayNames)
    }

    companion object {
        @JvmField val CREATOR : Parcelable.Creator<OrderConditionsFragmentParams> =
            OrderConditionsFragmentParamsCreator()
    }

    class OrderConditionsFragmentParamsCreator : Parcelable.Creator<OrderConditionsFragmentParams> {
        override fun createFromParcel(parcel: Parcel): OrderConditionsFragmentParams {
            // readInt() != 0 turns the written 1/0 back into booleans. The !! calls assert that
            // the non-nullable strings and the list come back non-null.
            return OrderConditionsFragmentParams(
                parcel.readString(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<OrderConditionsFragmentParams?> {
            return arrayOfNulls(size)
        }
    }
}
