/*
 * Adds extra rows to a filterable order list model: one row for each recurring investment on this
 * contract's conid, and one see-all row. The added recurring rows are tracked so that
 * `removeExtraRows` can take them out again before the next `addExtraRows`. This keeps a rebuild
 * from adding the same rows twice.
 */
package atws.activity.contractdetails

import atws.shared.recurringinvestment.RecurringInvestmentManager
import control.ConnectionController
import app.jaltavio.table.RecurringInvestmentRow
import model2.ListViewModel
import app.contracts.ConidExchange
import app.contractdetails.orders.OrderSeeAllRow
import app.orders.FilterableModel
import app.orders.OrderIdentity
import java.util.concurrent.CopyOnWriteArrayList

class ContractDetailsRowsTable(
    model: ListViewModel?,
    orderIdentity: OrderIdentity?,
    conidEx: ConidExchange?,
    timeCreated: Long,
    rows: List<Any?>?,
    timeStamp: Int,
    title: String?,
    subtitle: String?,
    cdData: ContractDetailsData,
) : FilterableModel(
    model, orderIdentity, conidEx, timeCreated, rows,
    timeStamp, title, subtitle, true,
    null, true, null
) {
    /**
     * Recurring rows added on the last call, kept so they can be removed again.
     */
    @JvmField
    val recurringRows = CopyOnWriteArrayList<RecurringInvestmentRow>()
    @JvmField
    val contractDetailsData: ContractDetailsData = cdData
    /**
     * A single see-all row object, reused each time so that `contains` and `remove` find it.
     */
    @JvmField
    val contractDetailsRow = OrderSeeAllRow(cdData)


    override fun removeExtraRows(rows: MutableList<Any?>) {
        rows.removeAll(recurringRows)
        recurringRows.clear()
        rows.remove(contractDetailsRow)
    }

    /**
     * Recurring rows are added when the current account is "all accounts" and the manager has
     * accounts, or when the manager is enabled. All-accounts mode reads investments for every
     * account, and any other account reads only its own. The model's conid must be non-null here,
     * since `!!` throws otherwise. With no current account, no recurring rows are added.
     */
    override fun addExtraRows(rows: MutableList<Any?>, master: Boolean) {
        val allLayout = listModel().getRows()
        ConnectionController.getInstance().currentAccount?.let { account ->
            if (account.isAllAccounts() && RecurringInvestmentManager.instance().hasAccounts() ||
                RecurringInvestmentManager.instance().isEnabled()) {
                val recurringInvestmentList = if (account.isAllAccounts())
                    RecurringInvestmentManager.instance().getAllInvestmentsByConId(conidEx()?.conid()!!)
                else
                    RecurringInvestmentManager.instance().getInvestmentsByConId(conidEx()?.conid()!!)
                for (recurringInvestment in recurringInvestmentList) {
                    RecurringInvestmentRow(recurringInvestment, contractDetailsData.record()).let {
                        recurringRows.add(it)
                        rows.add(it)
                    }
                }
            }
        }
        // The see-all row is added at most once, and only when the list model has at least one
        // row.
        allLayout?.let { allLayout ->
            if (allLayout.isNotEmpty() && !rows.contains(contractDetailsRow)) {
                rows.add(contractDetailsRow)
            }
        }
    }

}
