/*
 * Shows the order status definitions as a vertical list: the layout is inflated, an
 * OrderStatusAdapter fills the RecyclerView, and a divider drawable separates the rows.
 */
package atws.impact.orders.orderstatus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import orderstatus.OrderStatusAdapter
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription

class ImpactOrderStatusDescriptionFragment : BaseFragment<BaseSubscription>() {

    /**
     * No data is streamed here, so the shared null subscription is returned in place of a live
     * one.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_order_status_description_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        val rv = view.findViewById<RecyclerView>(R.id.order_status_definitions)

        // The adapter gets no arguments, so this fragment passes it no row data.
        rv.adapter = OrderStatusAdapter()
        val divider = DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL)

        val drawable = AppCompatResources.getDrawable(view.context, R.drawable.impact_preference_list_divider)

        // The non-null assertion throws if the divider drawable cannot be loaded, so view setup
        // fails.
        divider.setDrawable(drawable!!)

        rv.addItemDecoration(divider)
    }

}
