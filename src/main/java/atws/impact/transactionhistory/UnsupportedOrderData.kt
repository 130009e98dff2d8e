/*
 * Carries the fields of one order that the app can't show in full, so they can travel in a Bundle.
 * Instances come from Factory.create (reached from Java through the creator field) or from CREATOR
 * when a parcel is read back. writeToParcel and createFromParcel must keep the same field order.
 * subtitle formats the order time for display.
 */
package atws.impact.transactionhistory

import android.os.Parcel
import android.os.Parcelable
import java.text.DateFormat
import java.util.Date

/**
 * The fields of an order that the impact app can't show in full, handed to the sheets that explain
 * it (in their arguments, hence Parcelable). The title is the order's primary description; the
 * subtitle its order time.
 */
class UnsupportedOrderData private constructor(
    private val orderId: Long,
    private val conidExch: String?,
    private val secType: String?,
    private val symbol: String?,
    private val description1: String?,
    private val description2: String?,
    private val description3: String?,
    private val allocationId: String?,
    private val title: String?,
    private val orderTime: Long,
    private val orderStatus: String?,
    private val descriptionDetails: String?
) : Parcelable {

    fun orderId(): Long = orderId
    fun conidExch(): String? = conidExch
    fun secType(): String? = secType
    fun symbol(): String? = symbol
    fun description1(): String? = description1
    fun description2(): String? = description2
    fun description3(): String? = description3
    fun allocationId(): String? = allocationId
    fun title(): String? = title
    fun orderTime(): Long = orderTime
    fun orderStatus(): String? = orderStatus
    fun descriptionDetails(): String? = descriptionDetails

    /**
     * orderTime is read as milliseconds since the epoch and formatted in the default locale and
     * time zone, with a medium date and a short time; 0 gives the epoch instant.
     */
    fun subtitle(): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(orderTime))

    /**
     * Fields are written in the order CREATOR.createFromParcel reads them; changing the order in
     * only one place shifts every later value. Null strings are written as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(orderId)
        dest.writeString(conidExch)
        dest.writeString(secType)
        dest.writeString(symbol)
        dest.writeString(description1)
        dest.writeString(description2)
        dest.writeString(description3)
        dest.writeString(allocationId)
        dest.writeString(title)
        dest.writeLong(orderTime)
        dest.writeString(orderStatus)
        dest.writeString(descriptionDetails)
    }

    /**
     * No file descriptors are written, so no flags are set.
     */
    override fun describeContents(): Int = 0

    class Factory {
        fun create(
            orderId: Long, conidExch: String?, secType: String?, symbol: String?, description1: String?, description2: String?,
            description3: String?, allocationId: String?, title: String?, orderTime: Long, orderStatus: String?, descriptionDetails: String?
        ) = UnsupportedOrderData(
            orderId, conidExch, secType, symbol, description1, description2, description3, allocationId, title, orderTime, orderStatus,
            descriptionDetails
        )
    }

    companion object {
        /**
         * JvmField exposes the factory to Java as a static field, since the constructor is
         * private.
         */
        @JvmField
        val creator = Factory()

        /**
         * The platform looks this up by the name CREATOR when it unparcels the class.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UnsupportedOrderData> = object : Parcelable.Creator<UnsupportedOrderData> {
            override fun createFromParcel(source: Parcel) = UnsupportedOrderData(
                source.readLong(), source.readString(), source.readString(), source.readString(), source.readString(),
                source.readString(), source.readString(), source.readString(), source.readString(), source.readLong(),
                source.readString(), source.readString()
            )

            override fun newArray(size: Int): Array<UnsupportedOrderData?> = arrayOfNulls(size)
        }
    }
}
