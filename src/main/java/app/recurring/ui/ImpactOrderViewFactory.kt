/*
 * Supplies a table column whose cells each show one recurring-investment subscription: its next
 * run date, active status, order description and frequency. The column creates one holder per row
 * view. The holder looks up its child views once, through its constructor defaults. When update()
 * is called with the row position and model, it casts the model to SubscriptionRecord and fills
 * those views from the subscription and its order.
 */
package app.recurring.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.TableColumn
import atws.shared.util.AccessibilityHelper
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import text.StringUtils
import utils.DateUtils2
import utils.RecurringDescriptionFormatter

class ImpactOrderViewFactory : TableColumn() {
    override fun createViewHolder(view: View): ColumnCell {
        return ImpactOrderViewHolder(view)
    }

    internal class ImpactOrderViewHolder(
        view: View,
        private val date: TextView = BaseUIUtil.findTextView(view, R.id.date),
        private val time: TextView = BaseUIUtil.findTextView(view, R.id.time),
        private val statusView: TextView? = BaseUIUtil.findTextView(view, R.id.status),
        private val mainDescription: TextView = BaseUIUtil.findTextView(view, R.id.description_1),
        private val secondaryDescription: TextView = BaseUIUtil.findTextView(view, R.id.description_2),
        private val separatorView: View? = view.findViewById(R.id.impact_orders_separator),
        private val statusIconView: ImageView? = view.findViewById(R.id.status_icon),
    ) : ColumnCell(view) {

        private fun bindRecord(position: Int, record: SubscriptionRecord?) {
            // The divider shows on every row except the first, so nothing is drawn above the top
            // row.
            BaseUIUtil.setVisibleOrGoneAll(position != 0, separatorView)
            if (record != null) {
                val sub = record.subscription
                // A record that lacks its subscription or its order fails here with
                // IllegalStateException instead of showing a half-filled row.
                checkNotNull(sub)
                val order = record.record
                checkNotNull(order)
                date.text = ResourceStrings.getString(R.string.NEXT)
                // Only active subscriptions show a next date, and for them nextMaturityDate must
                // be set or the !! throws. Inactive ones get empty text, which also clears any
                // date left by a reused view.
                val dateString = if (sub.isActive) {
                    DateUtils2.shortDateFormat.format(sub.nextMaturityDate!!)
                } else {
                    ""
                }
                time.text = dateString
                RecurringDescriptionFormatter.setStatus(statusView, statusIconView, sub.isActive)
                // Multi-line is allowed because the combined description with size text can be
                // longer than one line.
                mainDescription.setSingleLine(false)
                // For eligible orders, the position size text is merged into the description and
                // wrapped for mixed-direction text. Other orders show the bare description.
                val description = if (FeatureUtils.isOrderEligible(order)) {
                    BaseUIUtil.wrapBidi(
                        FeatureUtils.buildSizedText(
                            mainDescription.context,
                            order.orderDescription(),
                            BaseUIUtil.orderSizeText(cellView(), order)
                        )
                    )
                } else {
                    order.orderDescription()
                }
                // A null or empty description leaves the main text as it was. Otherwise
                // buildDescription combines it with the subscription details.
                if (StringUtils.isNotEmpty(description)) {
                    checkNotNull(description)
                    mainDescription.text = RecurringDescriptionFormatter.buildDescription(sub, description)
                }
                secondaryDescription.text = RecurringDescriptionFormatter.formatFrequency(sub.frequency)
            }
        }

        private fun unbind(expr: SubscriptionRecord?) {
        }

        override fun update(position: Int, expr: ColumnModelBase?) {
            this.bindRecord(position, expr as SubscriptionRecord?)
        }

        override fun bind(expr: ColumnModelBase?) {
            this.unbind(expr as SubscriptionRecord?)
        }

        init {
            AccessibilityHelper.setButtonAccessibilityDelegate(view)
        }
    }
}
