/*
 * Renders one compact order row in a table, filling a single view holder from an OrderRow or
 * RecurringInvestmentRow. The column creates a CompactOrderRowViewHolder for each cell, handing it
 * the same params object. The holder's init applies the layout choices that params fix once, such
 * as start margins and the shapes of the connectors. bind then sets the text, indent, status icon,
 * connectors, OCO grouping line and separator margin for each row. Most of what bind shows depends
 * on params.groupingLineVisibilityLevel and on the parent order's connector and grouping flags.
 */
package atws.activity.orders

import android.content.Context
import android.content.res.ColorStateList
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import control.Side
import app.jaltavio.table.OrderRow
import app.jaltavio.table.RecurringInvestmentRow
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import resources.DimenIds
import resources.DimenRes
import resources.DrawableIds
import resources.StringIds
import resources.ViewIds
import text.StringUtils
import utils.DateUtils2
import utils.RecurringDescriptionFormatter
import utils.SpannableTextUtils

class CompactOrderRowColumn(private val params: CompactOrderRowViewHolder.CompactOrderRowViewHolderParams) : TableColumn(100, 3, -1, *arrayOf("")) {

    /**
     * Every cell of this column shares the params passed to the column's constructor.
     */
    override fun createViewHolder(view: View) = CompactOrderRowViewHolder(view, params)

    class CompactOrderRowViewHolder(
        view: View,
        private val params: CompactOrderRowViewHolderParams
    ) : ColumnCell(view) {

        private val tvCurrentFill: TextView = view.findViewById(ViewIds.lm)
        private val descriptionText: TextView = view.findViewById(ViewIds.nm)
        private val connectorLevel1: View = view.findViewById(ViewIds.t7)
        private val connectorLevel2: View = view.findViewById(ViewIds.u7)
        private val separator: View = view.findViewById(ViewIds.cj)
        private val indentSpace: Space = view.findViewById(ViewIds.N6)
        private val groupingLine: View = view.findViewById(ViewIds.fb)
        private val ivStatus: ImageView = view.findViewById(ViewIds.Ec) // icon at the left side
        private val statusIconConnectorBottom: View = view.findViewById(ViewIds.Zj) // connecting dash line bottom part
        private val statusIconConnectorTop: View = view.findViewById(ViewIds.ak) // connecting dash line top part
        private val tvFilledLabel: TextView = view.findViewById(ViewIds.sm)
        // Resolved once per holder and used only to tint the status icon of recurring investment
        // rows.
        private val statusTintColor = BaseUIUtil.getColorFromView(view, DimenIds.N)

        init {
            // The two connector shapes are built once per holder and are never changed by bind.
            // The top piece has its bottom corners rounded and the bottom piece has its top
            // corners rounded.
            val cornerRadius = (ResourceStrings.getFloatDimension(DimenRes.T0))
            val topDrawable = MaterialShapeDrawable(
                ShapeAppearanceModel.builder()
                    .setBottomLeftCorner(CornerFamily.ROUNDED, cornerRadius)
                    .setBottomRightCorner(CornerFamily.ROUNDED, cornerRadius)
                    .build()
            )
            statusIconConnectorTop.background = topDrawable

            val bottomDrawable = MaterialShapeDrawable(
                ShapeAppearanceModel.builder()
                    .setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius)
                    .setTopRightCorner(CornerFamily.ROUNDED, cornerRadius)
                    .build()
            )
            statusIconConnectorBottom.background = bottomDrawable

            // With no start margin, the indent loses its start margin. Each connector level's
            // start margin becomes its own dimension minus DimenRes.l, so the connectors shift
            // left by the same amount as the removed margin.
            if (!params.includeStartMargin) {
                val indentLayoutParams = indentSpace.layoutParams as ViewGroup.MarginLayoutParams
                indentLayoutParams.setMarginStart(0)
                indentSpace.layoutParams = indentLayoutParams
                val connectorLevel1LayoutParams = connectorLevel1.layoutParams as ViewGroup.MarginLayoutParams
                connectorLevel1LayoutParams.setMarginStart(ResourceStrings.getDimensionPixelSize(DimenRes.h) - ResourceStrings.getDimensionPixelSize(DimenRes.l))
                connectorLevel1.layoutParams = connectorLevel1LayoutParams
                val connectorLevel2LayoutParams = connectorLevel2.layoutParams as ViewGroup.MarginLayoutParams
                connectorLevel2LayoutParams.setMarginStart(ResourceStrings.getDimensionPixelSize(DimenRes.i) - ResourceStrings.getDimensionPixelSize(DimenRes.l))
                connectorLevel2.layoutParams = connectorLevel2LayoutParams
            }
            // These visibilities depend only on params, so they are set here rather than on each
            // bind.
            tvCurrentFill.setVisibility(if (params.showFilledText) View.VISIBLE else View.GONE)
            separator.setVisibility(if (!params.showSeparator) View.GONE else View.VISIBLE)
        }

        override fun bind(item: ColumnModelBase?) {
            // bind does nothing unless the item is an OrderRow whose getSize() is false, or if the
            // view has no context.
            if (item !is OrderRow || item.getSize()) return
            val context: Context = indentSpace.context ?: return
            val isRecurringInvestmentRow = item is RecurringInvestmentRow
            tvFilledLabel.setVisibility(if (!isRecurringInvestmentRow && params.showFilledText) View.VISIBLE else View.GONE)
            // Recurring investment rows show a fixed tinted icon, a formatted description and the
            // next maturity date as a short date. They hide the connectors and grouping line and
            // skip all the order-specific steps below.
            if (isRecurringInvestmentRow) {
                ivStatus.setImageResource(DrawableIds.i2)
                ivStatus.setImageTintList(ColorStateList.valueOf(statusTintColor))
                val investment = (item as RecurringInvestmentRow).investment
                descriptionText.text = RecurringDescriptionFormatter.format(investment)
                tvCurrentFill.text =
                    ResourceStrings.getString(StringIds.Ml, DateUtils2.SHORT_DATE_FORMAT.format(investment.nextMaturityDate))
                connectorLevel1.visibility = View.GONE
                connectorLevel2.visibility = View.GONE
                groupingLine.visibility = View.GONE
                return
            }
            // A row without an order record keeps whatever the recycled view last showed.
            val order = item.getOrderRecord() ?: return

            // The description is highlighted against the order's side; a null side code passes a
            // null Side, and a null description becomes an empty string.
            val description = SpannableTextUtils.helper.highlightMatch(context, StringUtils.nullToEmpty(item.getDescription()), item.sideCode()?.let { Side.fromCode(it) })

            var spannableDescription = SpannableStringBuilder(description)
            // For an order with an attached type, the " X " marker is appended and then passed
            // again to appendIcon. appendIcon also receives the text size in pixels, a 0.85 factor
            // and the type's icon and tint, and its result replaces the builder.
            order.getAttachedType()?.let { attachedOrderType ->
                spannableDescription.append(" X ")
                spannableDescription = SpannableTextUtils.helper.appendIcon(spannableDescription, descriptionText.textSize.toInt(), 0.85f, " X ", attachedOrderType.iconResId, BaseUIUtil.resolveColor(descriptionText.context, DimenIds.Z), descriptionText.context)
            }
            descriptionText.text = spannableDescription

            tvCurrentFill.text = item.getFillText()

            // The indent width is level times DimenRes.g, so level 0 gives no indent and level 2
            // gives twice DimenRes.g. When skipChildShift is set, the width from the layout is
            // kept.
            if (!params.skipChildShift) {
                with(indentSpace) {
                    with(layoutParams) {
                        width = item.getLevel().let {
                            it * ResourceStrings.getDimensionPixelSize(DimenRes.g)
                        }
                        indentSpace.layoutParams = this
                    }
                }
            }

            OrderRowUtils.setStatusIcon(ivStatus, item.getStatus())

            val parentOrder = order.getParentOrder()

            // Null when the order has no parent, in which case every connector below is hidden.
            val connectorVisibility = parentOrder?.getConnectorVisibility(item.getLevel())

            // connectors around the status icon of OCO orders are only drawn when everything is shown
            val isOco = order.ocaGroupId()?.contains("oco-") == true
            // HIDE_ALL hides every connector. HIDE_GROUPING_LINE_ONLY hides the grouping line and,
            // for OCO orders, the status icon connectors.
            connectorLevel1.setVisibility(if ( connectorVisibility?.showConnectorLevel1 == true && params.groupingLineVisibilityLevel != CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL) View.VISIBLE else View.GONE)
            connectorLevel2.setVisibility(if ( connectorVisibility?.showConnectorLevel2 == true && params.groupingLineVisibilityLevel != CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL) View.VISIBLE else View.GONE)
            statusIconConnectorTop.setVisibility(if ( connectorVisibility?.showStatusIconConnectorTop == true && (!isOco || params.groupingLineVisibilityLevel == CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.SHOW_ALL) && params.groupingLineVisibilityLevel != CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL) View.VISIBLE else View.GONE)
            statusIconConnectorBottom.setVisibility(if ( connectorVisibility?.showStatusIconConnectorBottom == true && (!isOco || params.groupingLineVisibilityLevel == CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.SHOW_ALL) && params.groupingLineVisibilityLevel != CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL) View.VISIBLE else View.GONE)

            // The grouping line is drawn only under SHOW_ALL. When it is hidden, its margins and
            // background are left untouched because the view is GONE.
            val showOcoGroupingLine = OrderRowUtils.isOcoOrder(order) && params.groupingLineVisibilityLevel == CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.SHOW_ALL

            groupingLine.setVisibility(if(showOcoGroupingLine) View.VISIBLE else View.GONE)

            if (showOcoGroupingLine) {
                val shapeAppearanceBuilder = ShapeAppearanceModel.builder()
                // For the first order in the group, the top corners are rounded with DimenRes.U0
                // and the top margin is DimenRes.V0. Otherwise, or with no parent or a null flag,
                // the top margin is 0 and the top is square.
                val topMargin = parentOrder?.getFirstInGroup()?.let {
                    if (it) {
                        shapeAppearanceBuilder.setTopLeftCorner(CornerFamily.ROUNDED, ResourceStrings.getFloatDimension(DimenRes.U0))
                        shapeAppearanceBuilder.setTopRightCorner(CornerFamily.ROUNDED, ResourceStrings.getFloatDimension(DimenRes.U0))
                        ResourceStrings.getDimensionPixelSize(DimenRes.V0)
                    } else 0
                } ?: 0

                // This mirrors the top side: for the last order in the group, the bottom corners
                // are rounded and the bottom margin is DimenRes.V0. A single order that is both
                // first and last gets a line rounded at both ends.
                val bottomMargin = parentOrder?.getLastInGroup()?.let {
                    if (it) {
                        shapeAppearanceBuilder.setBottomLeftCorner(CornerFamily.ROUNDED,  ResourceStrings.getFloatDimension(DimenRes.U0))
                        shapeAppearanceBuilder.setBottomRightCorner(CornerFamily.ROUNDED,  ResourceStrings.getFloatDimension(DimenRes.U0))
                        (ResourceStrings.getDimensionPixelSize(DimenRes.V0))
                    } else 0
                }?:0

                with(groupingLine.layoutParams as ViewGroup.MarginLayoutParams) {
                    this.topMargin = topMargin
                    this.bottomMargin = bottomMargin
                    groupingLine.layoutParams = this
                }

                // The shape is rebuilt on every bind so a recycled row loses any corners rounded
                // for a previous order.
                groupingLine.background = MaterialShapeDrawable(shapeAppearanceBuilder.build())
                val ocaGroupId = order.topLevelOcaGroupId()
                // The tint is chosen from the top-level OCA group id rather than the order's own
                // group id.
                groupingLine.backgroundTintList = ColorStateList.valueOf(OrderRowUtils.getOcoGroupColor(ocaGroupId, groupingLine.context))
            }

            if ( params.showSeparator ) {
                // DimenRes.l counts toward the separator start only when the start margin is
                // included, matching the margin dropped in init.
                val firstLevelMarginPx = with(ResourceStrings.getDimensionPixelSize(DimenRes.l)) { if (params.includeStartMargin) this else 0 }
                with(separator.layoutParams as ViewGroup.MarginLayoutParams) {
                    // The start is level times DimenRes.g plus the first-level margin. It grows by
                    // DimenRes.k plus DimenRes.j when the bottom connector shows or the parent has
                    // direct children, and by the same amount again when it has direct children.
                    // For example, at level 1 with direct children, the start is g + l + 2(k + j).
                    marginStart = (item.getLevel().let {
                        it * ResourceStrings.getDimensionPixelSize(DimenRes.g)
                    } + firstLevelMarginPx).let {
                        if (connectorVisibility?.showStatusIconConnectorBottom == true || parentOrder?.getHasDirectChildren() == true) {
                            it + ResourceStrings.getDimensionPixelSize(DimenRes.k) + ResourceStrings.getDimensionPixelSize(DimenRes.j)
                        } else it
                    }.let {
                        if (parentOrder?.getHasDirectChildren() == true) it + ResourceStrings.getDimensionPixelSize(DimenRes.k) + ResourceStrings.getDimensionPixelSize(DimenRes.j) else it
                    }
                    separator.layoutParams = this
                }
            }
        }
        // This is fixed per column. The defaults show everything, with start margin, child indent,
        // fill text and separator all on.
        data class CompactOrderRowViewHolderParams(
            val includeStartMargin: Boolean = true,
            val skipChildShift: Boolean = false,
            val groupingLineVisibilityLevel: GroupingLineVisibilityLevel = GroupingLineVisibilityLevel.SHOW_ALL,
            val showFilledText: Boolean = true,
            val showSeparator: Boolean = true,
        ) {
            /**
             * SHOW_ALL draws connectors and the OCO grouping line. HIDE_GROUPING_LINE_ONLY drops
             * the grouping line and the OCO status icon connectors. HIDE_ALL drops every connector
             * and the grouping line.
             */
            enum class GroupingLineVisibilityLevel {
                SHOW_ALL,
                HIDE_ALL,
                HIDE_GROUPING_LINE_ONLY,
            }

            companion object DefaultsFactory {
                @JvmStatic
                fun getDefault() = CompactOrderRowViewHolderParams(
                    includeStartMargin = false,
                    groupingLineVisibilityLevel = GroupingLineVisibilityLevel.HIDE_GROUPING_LINE_ONLY,
                )
            }
        }
    }
}
