/*
 * Shows compliance annotation timeline rows in a RecyclerView, with lists diffed by
 * ComplianceAnnotationTimelineDiffCallback. Each row has a title, a value and a divider. Binding
 * hides the divider on the last row and shows a localized missing-value string when a row has no
 * value.
 */
package app.compliance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.shared.structuredproperty.ComplianceAnnotationTimelineRow
import app.resources2.ResourceStrings
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds

class ComplianceAnnotationTimelineAdapter : ListAdapter<ComplianceAnnotationTimelineRow, ComplianceAnnotationTimelineAdapter.TimelineRowViewHolder>(ComplianceAnnotationTimelineDiffCallback) {

    inner class TimelineRowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(ViewIds.timelineRowTitle)
        val valueView: TextView = itemView.findViewById(ViewIds.timelineRowValue)
        val dividerView: View = itemView.findViewById(ViewIds.timelineRowDivider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineRowViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(LayoutIds.complianceAnnotationTimelineRow, parent, false)
        return TimelineRowViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TimelineRowViewHolder, position: Int) {
        val item = getItem(position)
        // The last row has no divider below it
        val isDividerVisible = itemCount - 1 != position
        // Both visibilities are set explicitly because holders are recycled between positions.
        holder.dividerView.visibility = if (isDividerVisible) View.VISIBLE else View.GONE
        holder.titleView.text = item.title
        // Setting text in both branches keeps a recycled holder from showing an earlier row's
        // value, and a null value gets the placeholder instead of a blank cell.
        if (item.value != null) {
            holder.valueView.text = item.value
        } else {
            holder.valueView.text = ResourceStrings.getString(StringIds.missingValue)
        }
    }
}
