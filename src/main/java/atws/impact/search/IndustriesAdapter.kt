/*
 * Shows industries as RecyclerView rows with a name and an icon, using SelectionAdapter for the
 * selection state. setIndustries replaces the whole list, and selectIndustry selects an item by
 * its id. Industry equality compares only ids, so lookups and selection match on id alone.
 */
package atws.impact.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.SelectionAdapter

class IndustriesAdapter(context: Context, viewType: Int) : SelectionAdapter(viewType, 1) {

    private val inflater: LayoutInflater
    /**
     * setIndustries stores the list it is given, not a copy, so changes made by the owner show up
     * at the next notify.
     */
    private var industries = arrayListOf<Industry>()

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getItemCount() = industries.size

    override fun getItem(position: Int) = industries[position]

    /**
     * Throws if item is not an Industry or null, and returns -1 when no industry with that id is
     * present.
     */
    override fun getPosition(item: Any?): Int {
        return indexOf(item as Industry?)
    }

    fun indexOf(item: Industry?) = industries.indexOf(item)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindIndustry(holder as IndustryViewHolder, position)
    }

    fun bindIndustry(holder: IndustryViewHolder, position: Int) {
        // Selection state is applied before the row content is filled.
        super.bindSelectionState(holder, position)
        holder.bind(getItem(position))
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndustryViewHolder {
        val itemView = inflater.inflate(R.layout.industry_recycler_view_item, parent, false)
        return IndustryViewHolder(itemView, this)
    }

    /**
     * Selects the first industry whose id matches. With no match, nothing is called and the
     * current selection stays.
     */
    fun selectIndustry(id: String?) {
        for (industry in industries) {
            if (industry.id == id) {
                selectItem(industry)
                break
            }
        }
    }

    fun setIndustries(industries: ArrayList<Industry>) {
        this.industries = industries
        notifyDataSetChanged()
    }

    class IndustryViewHolder(val content: View, owner: SelectionAdapter) : SelectionAdapter.SelectionViewHolder(content, owner) {
        val title: TextView = content.findViewById(R.id.text)
        val iconView: ImageView = content.findViewById(R.id.image)

        fun bind(ind: Industry) {
            title.text = ind.name
            iconView.setImageResource(getIconRes(ind.icon))
        }

        /**
         * Maps an icon code from the server to a drawable, and any code not listed gives 0.
         */
        fun getIconRes(code: String): Int {
            when (code) {
                "ind_ConsumerGoods" -> return R.drawable.ic_ind_consumergoods
                "ind_Tech" -> return R.drawable.ic_ind_tech
                "ind_Healthcare" -> return R.drawable.ic_ind_healthcare
                "ind_ConsumerStaples" -> return R.drawable.ic_ind_consumerstaples
                "ind_Telecom" -> return R.drawable.ic_ind_telecom
                "ind_Industrials" -> return R.drawable.ic_ind_industrials
                "ind_Financials" -> return R.drawable.ic_ind_financials
                "real_estate" -> return R.drawable.ic_ind_real_estate
                "ind_Energy" -> return R.drawable.ic_ind_energy
                "ind_similar" -> return R.drawable.ic_ind_similar
                "ind_Infrastructure" -> return R.drawable.ic_ind_infrastructure
                "ind_Utilities" -> return R.drawable.ic_ind_utilities
                "ind_ConsumerServices" -> return R.drawable.ic_ind_consumerservices
                "ind_BasicMaterials" -> return R.drawable.ic_ind_basicmaterials
            }
            return 0
        }
    }

    /**
     * Equality and hash use the id only. For example, an industry with id "5" named A equals one
     * with id "5" named B, so indexOf finds either.
     */
    class Industry(val id: String, val name: String, val icon: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return if (other is Industry) {
                id == other.id
            } else false
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }
    }
}
