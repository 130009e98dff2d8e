package app.compliance

import androidx.recyclerview.widget.DiffUtil
import atws.shared.structuredproperty.ComplianceAnnotationTimelineRow

/** Timeline steps are the same step when their title matches, and unchanged when the value matches too. */
object ComplianceAnnotationTimelineDiffCallback : DiffUtil.ItemCallback<ComplianceAnnotationTimelineRow>() {
    override fun areItemsTheSame(oldItem: ComplianceAnnotationTimelineRow, newItem: ComplianceAnnotationTimelineRow): Boolean =
        oldItem.title == newItem.title

    override fun areContentsTheSame(oldItem: ComplianceAnnotationTimelineRow, newItem: ComplianceAnnotationTimelineRow): Boolean =
        oldItem.title == newItem.title && oldItem.value == newItem.value
}
