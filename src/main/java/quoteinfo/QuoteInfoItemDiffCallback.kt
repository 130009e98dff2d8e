package quoteinfo

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil
import atws.activity.contractdetails.quoteinfopermission.IQuoteInfoPermissionItem

/**
 * Tells the rows of the quote information and permissions list apart: the same row has the same
 * id, and a row is unchanged when it equals its earlier version.
 */
object QuoteInfoItemDiffCallback {

    @JvmField
    val callback: DiffUtil.ItemCallback<IQuoteInfoPermissionItem> = object : DiffUtil.ItemCallback<IQuoteInfoPermissionItem>() {
        override fun areItemsTheSame(oldItem: IQuoteInfoPermissionItem, newItem: IQuoteInfoPermissionItem): Boolean =
            oldItem.id == newItem.id

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: IQuoteInfoPermissionItem, newItem: IQuoteInfoPermissionItem): Boolean =
            oldItem == newItem
    }
}
