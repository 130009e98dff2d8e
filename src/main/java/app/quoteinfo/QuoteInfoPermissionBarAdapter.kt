/*
 * Shows a row of quote-info permission icons: the ListAdapter diffs each submitted list of
 * QuoteInfoPermissionBarItem with AllocationStateStore, inflates one cell per item and binds that
 * cell's icon from the item.
 */
package app.quoteinfo

import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.columnchooser.IconResolver
import utils.inflate

class QuoteInfoPermissionBarAdapter: ListAdapter<QuoteInfoPermissionBarItem, QuoteInfoPermissionBarAdapter.PermissionBarViewHolder>(AllocationStateStore) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PermissionBarViewHolder {
        return PermissionBarViewHolder(parent)
    }

    override fun onBindViewHolder(holder: PermissionBarViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class PermissionBarViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(parent.inflate(R.layout.quote_info_permission_bar_cell)) {

        private val iconView: ImageView = itemView.findViewById(R.id.ivIcon)

        /**
         * A local drawable id wins over a server icon id; with neither, the drawable is set to
         * null so a recycled cell drops the previous item's icon.
         */
        fun bind(item: QuoteInfoPermissionBarItem) {
            val icon = when {
                item.iconResId != null -> item.iconResId?.let { AppCompatResources.getDrawable(itemView.context, it) }
                item.serverIconId != null -> IconResolver.resolveIcon(itemView.context, item.serverIconId)
                else -> null
            }
            iconView.setImageDrawable(icon)
        }
    }
}
