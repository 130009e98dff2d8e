/*
 * Shows a contract's child orders in a ListView or RecyclerView found under listId(), fed by a
 * CompactOrdersAdapter built on an OrdersTableBase model. The list and recyclerView getters find
 * that view lazily the first time either is read. initOrdersList creates the adapter once per
 * view, registers it with the model, sets it on the list and reloads it through bindTable. Row
 * clicks go to onLiveOrderClick, which either sends a recurring investment request or opens the
 * order edit screen. onDestroyViewGuarded clears every view and adapter reference, so the next
 * view is looked up and wired again.
 */
package atws.shared.activity.orders

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.jaltavio.table.OrdersTableBase
import app.jaltavio.table.OrderRow
import app.jaltavio.table.RecurringInvestmentRow
import app.resources2.ResourceStrings
import atws.activity.base.SharedBaseFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.ui.table.BaseTableAdapter
import atws.shared.ui.table.FixedColumnTableModelAdapter
import atws.shared.ui.table.ModelTableAdapter
import atws.shared.ui.table.TableController
import atws.shared.util.BaseUIUtil
import options.CompactOrdersAdapter
import orders.OrderRecord3
import resources.StringIds
import resources.ViewIds
import text.StringUtils

abstract class ContractOrdersFragment<T : BaseSubscription?> : SharedBaseFragment<T?>(), ContactOrdersListener {
    private var m_list: ListView? = null
    private var m_recyclerView: RecyclerView? = null
    private var m_ordersLabel: View? = null
    private var m_ordersLabelDivider: View? = null
    private var m_ordersAdapter: CompactOrdersAdapter? = null
    /**
     * Binds whichever view initList stored, and the ListView wins if both are set; it reads the
     * fields directly, so nothing is bound until a getter or initList has run.
     */
    fun bindTable() {
        val listView = m_list
        if (listView != null) {
            bindTable(listView, adapter())
        } else {
            val recyclerView = m_recyclerView
            if (recyclerView != null) {
                bindTable(recyclerView, adapter())
            }
        }
    }

    /**
     * Pauses updates on the orders adapter; it does nothing before initOrdersList has created one.
     */
    fun unbindTable() {
        unbindTable(adapter())
    }

    fun unbindTable(tableAdapter: TableController?) {
        tableAdapter?.pauseUpdates()
    }

    /**
     * The adapter must be non-null and a BaseTableAdapter; reload runs even when listView is null.
     */
    fun bindTable(listView: ListView?, tableAdapter: TableController?) {
        if (listView != null) listView.adapter = tableAdapter as BaseTableAdapter
        tableAdapter!!.reload()
    }

    /**
     * Same as the ListView overload, but the adapter must be a FixedColumnTableModelAdapter.
     */
    fun bindTable(recyclerView: RecyclerView?, tableAdapter: TableController?) {
        if (recyclerView != null) recyclerView.adapter = tableAdapter as FixedColumnTableModelAdapter
        tableAdapter!!.reload()
    }

    fun adapter(): ModelTableAdapter? {
        return m_ordersAdapter
    }

    abstract fun childNavigation(isOpenAccount: Boolean)

    /**
     * Called only from initOrdersList, once per view lifetime; subclasses override it to supply
     * another adapter.
     */
    open fun createOrdersAdapter(ordersModel: OrdersTableBase): CompactOrdersAdapter {
        return CompactOrdersAdapter(
            activity,
            ordersModel,
            this
        )
    }

    /**
     * initList can leave both fields null, for example when the view under listId() is neither
     * type, and then it runs again on the next read.
     */
    val list: ListView?
        get() {
            if (m_list == null && m_recyclerView == null) {
                initList()
            }
            return m_list
        }

    val recyclerView: RecyclerView?
        get() {
            if (m_list == null && m_recyclerView == null) {
                initList()
            }
            return m_recyclerView
        }

    /**
     * Drives the visibility of the orders label and its divider in updateOrdersTableHeight.
     */
    fun hasChildOrders(): Boolean {
        return m_ordersAdapter != null && m_ordersAdapter!!.count > 0
    }

    /**
     * The view found under listId() goes into the field that matches its type; any other type or a
     * missing view leaves both fields unset.
     */
    open fun initList() {
        val listOrRecyclerView: View? = findViewById(listId())
        if (listOrRecyclerView is ListView) {
            if (removeDivider()) {
                BaseUIUtil.removeDividers(listOrRecyclerView)
            }
            m_list = listOrRecyclerView
        } else if (listOrRecyclerView is RecyclerView) {
            m_recyclerView = listOrRecyclerView
        }
    }

    fun initOrders() {
        // Each null check keeps the first lookup, and onDestroyViewGuarded clears both fields, so
        // the next view is looked up fresh.
        if (m_ordersLabel == null) m_ordersLabel = findViewById(ViewIds.orders_label)
        if (m_ordersLabelDivider == null) m_ordersLabelDivider = findViewById(ViewIds.orders_label_divider)
    }

    open fun initOrdersList(ordersModel: OrdersTableBase) {
        // After the first call, later calls are ignored, even with another model, until
        // onDestroyViewGuarded clears the adapter.
        if (m_ordersAdapter == null) {
            m_ordersAdapter = createOrdersAdapter(ordersModel)
            ordersModel.attachAdapter(m_ordersAdapter)
            val list = list
            list!!.adapter = m_ordersAdapter
            list.onItemClickListener = m_ordersListItemClick
            m_ordersAdapter!!.notifyDataSetChanged()
            // bindTable sets the same adapter again and reloads it, so the first rows show without
            // waiting for a model update.
            bindTable()
        }
    }

    abstract fun listId(): Int
    /**
     * Clears the references before super runs, so the old view and adapter are not kept once the
     * fragment's view is gone.
     */
    override fun onDestroyViewGuarded() {
        m_list = null
        m_recyclerView = null
        m_ordersLabel = null
        m_ordersLabelDivider = null
        m_ordersAdapter = null
        super.onDestroyViewGuarded()
    }

    /**
     * The row position indexes the adapter directly, and every item is cast to OrderRow.
     */
    private val m_ordersListItemClick =
        AdapterView.OnItemClickListener { parent, view, position, id ->
            val order: OrderRow = m_ordersAdapter!!.getItem(position) as OrderRow

            onLiveOrderClick(order)
        }

    open fun onLiveOrderClick(order: OrderRow) {
        // Recurring investment rows skip the contract and status checks; the request is sent only
        // while the fragment has an activity.
        if (order is RecurringInvestmentRow) {
            activity?.let {
                val orderItemTyped = order
                RecurringInvestmentManager.sendRecurringInvestmentRequest(
                    it,
                    orderItemTyped.investment.getRecurringInvestmentId(),
                    orderItemTyped.investment.getAccountId()
                )
            }
            return
        } else {
            val orderRecord3: OrderRecord3? = order.orderRecord()
            // A row without a contract exchange id is logged and reported with a short toast, and
            // no screen opens.
            if (StringUtils.isEmpty(orderRecord3?.conidExch())) {
                logger().err(".onLiveOrderClick Click on order without conidExch: $orderRecord3")
                Toast.makeText(activity, ResourceStrings.getString(StringIds.order_without_contract), Toast.LENGTH_SHORT)
                    .show()
                return
            }
            // Only orders whose status allows cancelling open the edit screen; others are ignored
            // without a message, and no OCA price is passed.
            if (orderRecord3 != null && OrderEntryUtils.canCancelOrder(orderRecord3.orderStatus())) {
                openOrderEditActivity(orderRecord3, null)
            }
        }
    }

    abstract fun openOrderEditActivity(order: OrderRecord3, ocaPrice: Double?)

    /**
     * Dividers are removed from a ListView unless a subclass returns false.
     */
    open fun removeDivider(): Boolean {
        return true
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // Only the label views are looked up here; the list is found lazily on first use.
        initOrders()
    }

    abstract override fun updateContactOrders()

    fun updateOrdersTableHeight() {
        // Sizes the list to the adapter's rows first, then shows or hides the label and its
        // divider together.
        BaseUIUtil.updateTableHeight(adapter(), list, false)

        // Hides child orders label if child orders table is empty.
        val showChildOrdersTitle = hasChildOrders()
        BaseUIUtil.setVisibleOrGone(m_ordersLabel, showChildOrdersTitle)
        BaseUIUtil.setVisibleOrGone(m_ordersLabelDivider, showChildOrdersTitle)
    }
}
