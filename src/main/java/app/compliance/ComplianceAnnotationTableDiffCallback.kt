package app.compliance

import androidx.recyclerview.widget.DiffUtil
import atws.shared.structuredproperty.ComplianceAnnotationTableRow

/** Compliance table rows are the same row when their label matches, and unchanged when the value matches too. */
object ComplianceAnnotationTableDiffCallback : DiffUtil.ItemCallback<ComplianceAnnotationTableRow>() {
    override fun areItemsTheSame(oldItem: ComplianceAnnotationTableRow, newItem: ComplianceAnnotationTableRow): Boolean =
        oldItem.title == newItem.title

    override fun areContentsTheSame(oldItem: ComplianceAnnotationTableRow, newItem: ComplianceAnnotationTableRow): Boolean =
        oldItem.title == newItem.title && oldItem.subtitle == newItem.subtitle
}
