/*
 * Runs order-entry logic with no activity or views of its own and hands its outcomes to an
 * ImpactPostTradeExperienceFragment host. Rule responses are posted through BaseTwsPlatform and
 * request failures through runOnUiThread, and each reaches the fragment only if one is attached.
 * The submitter's listener is detached in onPreResult and reattached after onResult, so no
 * submitter callbacks reach this object between those two calls.
 */
package app.impact6

import android.app.Activity
import android.os.Bundle
import android.view.View
import atws.activity.base.ActivityHost
import atws.impact.orders.posttrade.ImpactPostTradeExperienceFragment
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.base.SubscriptionDelegate
import atws.shared.activity.orders.BaseOrderActivity
import atws.shared.activity.orders.OrderEntryHost
import atws.shared.app.BaseTwsPlatform
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import orders.OrderFields
import orders.OrderRulesResponse

class ImpactPostTradeExperienceSubscription(key: SubscriptionKey, arguments: Bundle) : BaseOrderActivity(key, arguments), OrderEntryHost {

    override fun createState(): SubscriptionDelegate? {
        return null as SubscriptionDelegate?
    }

    override fun getOrderFields(): OrderFields? {
        // Order fields are rebuilt from the current rules response on every call rather than
        // cached.
        return getSubmitter().createOrderData(getRulesResponse())
    }

    override fun onOrderRulesReceived(response: OrderRulesResponse?) {
        updateMainOrderFromOrderData()
    }

    override fun getSourceFlags(): IntFlags {
        return IntFlags(MarketDataField.FIELD_478, MarketDataField.FIELD_578, MarketDataField.FIELD_589)
    }

    override fun loggerName(): String {
        return "ImpactPostTradeExperienceSubscription"
    }

    /**
     * The message text is dropped; the fragment is only told that the request failed, and that
     * happens on the UI thread.
     */
    public override fun orderRequestFailed(s: String?) {
        runOnUiThread(Runnable({ onOrderRequestFailed() }))
    }

    override fun updateMainOrderFromOrderData() {
        BaseTwsPlatform.post(Runnable({ onUpdateOrderData() }))
    }

    public override fun onPreResult(fragment: ActivityHost) {
        getSubmitter().clearListener()
        super<BaseOrderActivity>.onPreResult(fragment)
    }

    override fun onResult(fragment: ActivityHost) {
        super.onResult(fragment)
        getSubmitter().attachListener(this)
    }

    /**
     * Returns null because this subscription owns no activity; findViewById below likewise has no
     * views to search.
     */
    public override fun getActivity(): Activity? {
        return null
    }

    public override fun findViewById(id: Int): View? {
        return null as View?
    }

    /**
     * A null host skips the call, but a host of any other type makes the cast throw
     * ClassCastException.
     */
    private fun onOrderRequestFailed() {
        val fragment = host() as ImpactPostTradeExperienceFragment?
        if (fragment != null) {
            fragment.orderRequestFailed()
        }
    }

    private fun onUpdateOrderData() {
        val fragment = host() as ImpactPostTradeExperienceFragment?
        if (fragment != null) {
            fragment.updateOrderData()
        }
    }
}
