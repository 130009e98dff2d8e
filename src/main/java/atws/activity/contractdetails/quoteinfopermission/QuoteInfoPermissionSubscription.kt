package atws.activity.contractdetails.quoteinfopermission

import app.contracts.ConidExchange
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import control.ConnectionController
import control.Record
import control.RecordListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import atws.shared.persistent.MiscUrlStorage
import options.QuoteInfoPermissions
import quoteinfo.QuoteInfoModel

/**
 * The quote information of a contract (conid@exchange) for its sheet: a row per permission that its record names (with
 * the texts of the permission rows that the backend sent), the contract's clarification, and the button that asks
 * for trading permissions; positionContext is the position held when the sheet opened. The rows follow the
 * record's updates.
 */
class QuoteInfoPermissionSubscription(key: SubscriptionKey, conidEx: String, val positionContext: String) :
    BaseSubscription(key), QuoteInfoPermissionAdapter.QuoteInfoPermissionListener, RecordListener {

    private val record: Record = ConnectionController.getInstance().createRecord(ConidExchange(conidEx))
    private val model = MutableStateFlow(buildModel(record))

    init {
        record.addListener(this)
    }

    fun quoteInfoFlow(): StateFlow<QuoteInfoModel> = model

    override fun onRecord(record: Record) {
        model.value = buildModel(record)
    }

    private fun buildModel(record: Record): QuoteInfoModel {
        val items = mutableListOf<IQuoteInfoPermissionItem>()
        val permissions = QuoteInfoPermissions.getInstance()
        record.quoteInfoPermissions()?.forEach { name ->
            val row = permissions?.getRow(name)
            items.add(QuoteInfoPermissionItem(name, row?.icon, null, null, row?.topLine ?: name, row?.secondLine, row?.faqTag,
                row?.isUpgradeAvailable ?: false))
        }
        record.positionClarification()?.let { items.add(ContractClarificationItem(it)) }
        items.add(RequestTradingPermissionsItem)
        return QuoteInfoModel(items)
    }

    /** An upgrade of the permission: the backend's page for it opens. */
    override fun onPermissionRequested(id: String) {
        openUrl(MiscUrlStorage.getMiscUrl("permission_" + id))
    }

    override fun onInfoClicked(tag: String?) {
        tag?.let { openUrl(MiscUrlStorage.getMiscUrl("faq_" + it)) }
    }

    override fun requestTradingPermissions() {
        openUrl(MiscUrlStorage.getMiscUrl("trading_permissions"))
    }

    private fun openUrl(url: String?) {
        val activity = activity() ?: return
        if (url != null) {
            BaseUIUtil.openUrlInAppOrExternal(activity, url)
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        record.addListener(this)
    }

    override fun onUnsubscribe() {
        record.removeListener(this)
        super.onUnsubscribe()
    }

    /** The row of the button that asks for trading permissions. */
    object RequestTradingPermissionsItem : IQuoteInfoPermissionItem {
        override val id: String
            get() = "request_trading_permissions"

        override val itemType: IQuoteInfoPermissionItem.ItemType
            get() = IQuoteInfoPermissionItem.ItemType.REQUEST_TRADING_PERMISSIONS_BUTTON
    }
}
