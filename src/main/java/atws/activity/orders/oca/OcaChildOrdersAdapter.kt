/*
 * Lists a one-cancels-another group in a RecyclerView: position 0 is always a header, and each
 * later position p shows orders[p - 1]. The header's radio group reads and writes the group type
 * on the shared OcaGroup instance, while its info and add buttons, like each row's edit and
 * discard buttons, only forward to the listener. updateOrders replaces the whole list and redraws
 * everything, while updateConidExchange redraws only the rows whose contract matches.
 */
package atws.activity.orders.oca

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.contracts.ConidExchange
import app.orders.group.GroupOrder
import app.orders.group.OcaGroup
import app.resources2.ResourceStrings
import atws.app.R

/**
 * The one-cancels-another screen's list: a header with the group type and the buttons that add a
 * buy or sell order to the group, then one row per order of the group. The parent order can't be
 * edited or discarded here.
 */
internal class OcaChildOrdersAdapter(private val listener: OcaChildOrdersAdapterListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The host gets every user action through these callbacks; the adapter itself changes only the
     * group type.
     */
    interface OcaChildOrdersAdapterListener {
        fun onGroupTypeUpdated()
        fun openFyiDialog(title: Int, description: Int)
        fun discardOcaChildOrder(childOrder: GroupOrder)
        fun openOcaChildOrderScreen(orderSide: Char)
        fun editOcaChildOrder(childOrder: GroupOrder)
    }

    /**
     * Rows 1..size show this list; change it only through updateOrders so RecyclerView stays in
     * step with it.
     */
    private val orders = mutableListOf<GroupOrder>()

    fun updateOrders(newOrders: List<GroupOrder>) {
        orders.clear()
        orders.addAll(newOrders)
        notifyDataSetChanged()
    }

    /** Redraws the rows of the orders for the contract whose market data changed. */
    fun updateConidExchange(conidExchange: ConidExchange?) {
        val conidEx = conidExchange?.conidEx() ?: return
        orders.forEachIndexed { index, order ->
            if (order.contract?.conidExch() == conidEx) {
                // The +1 skips the header, so orders[0] sits at position 1.
                notifyItemChanged(index + 1)
            }
        }
    }

    /**
     * An empty group still has one position: the header with its add buttons.
     */
    override fun getItemCount() = orders.size + 1

    override fun getItemViewType(position: Int) = if (position == 0) HEADER else ORDER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == HEADER) {
            HeaderViewHolder(inflater.inflate(R.layout.oca_group_header, parent, false))
        } else {
            OrderViewHolder(inflater.inflate(R.layout.oca_child_order_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is OrderViewHolder -> holder.bind(orders[position - 1])
        }
    }

    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val groupTypes: RadioGroup = view.findViewById(R.id.oca_group_type)

        /**
         * These listeners don't depend on the bound data, so they are set once per holder.
         */
        init {
            view.findViewById<View>(R.id.oca_info).setOnClickListener {
                listener.openFyiDialog(R.string.ONE_CANCELS_ANOTHER, R.string.OCA_GROUP_TYPE_DESCRIPTION)
            }
            view.findViewById<View>(R.id.oca_add_buy).setOnClickListener { listener.openOcaChildOrderScreen('B') }
            view.findViewById<View>(R.id.oca_add_sell).setOnClickListener { listener.openOcaChildOrderScreen('S') }
        }

        fun bind() {
            // The listener is detached before check() so that showing the stored type doesn't fire
            // the listener below, which would write the type back and call onGroupTypeUpdated on
            // every bind.
            groupTypes.setOnCheckedChangeListener(null)
            groupTypes.check(
                when (OcaGroup.getInstance().getGroupType()) {
                    OneCancelsAnotherGroupType.ReduceOnFillWBlock -> R.id.oca_reduce_with_block
                    OneCancelsAnotherGroupType.ReduceOnFillWOBlock -> R.id.oca_reduce_without_block
                    else -> R.id.oca_cancel_with_block
                }
            )
            // The listener is reattached after the check, so only a user's tap now updates
            // OcaGroup and notifies the host; any id or stored type other than the two reduce ones
            // maps to cancel with block.
            groupTypes.setOnCheckedChangeListener { _, checkedId ->
                OcaGroup.getInstance().setGroupType(when (checkedId) {
                    R.id.oca_reduce_with_block -> OneCancelsAnotherGroupType.ReduceOnFillWBlock
                    R.id.oca_reduce_without_block -> OneCancelsAnotherGroupType.ReduceOnFillWOBlock
                    else -> OneCancelsAnotherGroupType.CancelOnFillWBlock
                })
                listener.onGroupTypeUpdated()
            }
        }
    }

    private inner class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val symbol: TextView = view.findViewById(R.id.oca_symbol)
        private val details: TextView = view.findViewById(R.id.oca_details)
        private val edit: View = view.findViewById(R.id.oca_edit)
        private val discard: View = view.findViewById(R.id.oca_discard)

        /**
         * Click listeners are set on each bind because holders are reused for other orders.
         */
        fun bind(order: GroupOrder) {
            symbol.text = listOfNotNull(order.symbol, order.exchange).joinToString(" ")
            // Kinds other than 'B' and 'S', or no order type, leave the side out.
            val side = when (order.orderType?.kind) {
                'B' -> ResourceStrings.getString(R.string.BUY)
                'S' -> ResourceStrings.getString(R.string.SELL)
                else -> null
            }
            // Null and blank parts drop out before joining, so a side, a blank last price and a
            // time in force give "side · time in force".
            details.text = listOfNotNull(side, order.lastPrice, order.timeInForce, order.statusMessage, order.warning)
                .filter { it.isNotBlank() }.joinToString(" · ")
            // Parent rows hide both buttons, so the click listeners set below can't fire for them.
            val editable = !order.isParent
            edit.visibility = if (editable) View.VISIBLE else View.GONE
            discard.visibility = if (editable) View.VISIBLE else View.GONE
            edit.setOnClickListener { listener.editOcaChildOrder(order) }
            discard.setOnClickListener { listener.discardOcaChildOrder(order) }
        }
    }

    companion object {
        private const val HEADER = 0
        private const val ORDER = 1
    }
}
