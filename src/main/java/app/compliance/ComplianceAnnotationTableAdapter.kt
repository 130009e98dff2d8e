/*
 * Shows compliance annotation table rows in a RecyclerView as label and value pairs. Submitted
 * lists are diffed with ComplianceAnnotationTableDiffCallback. Each row inflates one layout, and
 * binding copies the row's title and subtitle into the holder's two text views.
 */
package app.compliance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.shared.structuredproperty.ComplianceAnnotationTableRow
import resources.LayoutIds
import resources.ViewIds

class ComplianceAnnotationTableAdapter : ListAdapter<ComplianceAnnotationTableRow, ComplianceAnnotationTableAdapter.TableRowViewHolder>(ComplianceAnnotationTableDiffCallback) {

    inner class TableRowViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The views are looked up once per holder, so binding only sets text.
         */
        val titleView: TextView = itemView.findViewById(ViewIds.tableRowLabel)
        val subtitleView: TextView = itemView.findViewById(ViewIds.tableRowValue)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableRowViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(LayoutIds.complianceAnnotationTableRow, parent, false)
        return TableRowViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TableRowViewHolder, position: Int) {
        val item = getItem(position)
        holder.titleView.text = item.title
        holder.subtitleView.text = item.subtitle
    }
}
