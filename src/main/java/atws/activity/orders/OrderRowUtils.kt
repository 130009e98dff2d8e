package atws.activity.orders

import android.content.Context
import android.content.res.ColorStateList
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.widget.ImageViewCompat
import app.jaltavio.table.JaltaVioOCAGroupRow
import app.jaltavio.table.OrderRow
import app.jaltavio.table.OrdersListAdapter
import app.jaltavio.table.RecurringInvestmentRow
import app.orders.BaseOrderRow
import app.orders.list.OrderData
import atws.shared.activity.jaltavio.StatusView
import atws.shared.orders.OrderStatus
import atws.shared.persistent.AppConfig
import atws.shared.util.BaseUIUtil
import colors.ColorUtils2
import control.Side
import app.resources2.ResourceStrings
import app.contracts.SecType
import orders.JaltaVioSubscription
import orders.Order
import orders.OrderItemGroupMetadata
import orders.OrderRecord3
import resources.ColorRes
import resources.DimenIds
import resources.DimenRes
import resources.DrawableIds
import text.StringUtils
import utils.JsonUtils
import utils.NumberUtils
import utils.SpannableTextUtils
import utils.StringFormatUtils

object OrderRowUtils {
    /**
     * Fourteen colours. A group number picks its colour modulo this size, so "oco-15" gives 15 %
     * 14 = 1, which is ocoGroupColor2.
     */
    private val OCO_COLOR_RES_IDS = arrayOf(
        DimenIds.ocoGroupColor1,
        DimenIds.ocoGroupColor2,
        DimenIds.ocoGroupColor3,
        DimenIds.ocoGroupColor4,
        DimenIds.ocoGroupColor5,
        DimenIds.ocoGroupColor6,
        DimenIds.ocoGroupColor7,
        DimenIds.ocoGroupColor8,
        DimenIds.ocoGroupColor9,
        DimenIds.ocoGroupColor10,
        DimenIds.ocoGroupColor11,
        DimenIds.ocoGroupColor12,
        DimenIds.ocoGroupColor13,
        DimenIds.ocoGroupColor14
    )
    /**
     * Cache from group id to colour index, kept in first-seen order. Nothing here ever clears it,
     * so it holds one entry for each distinct parsable id seen.
     */
    private val ocoGroupColorIndex = LinkedHashMap<String, Int>()


    /**
     * Sets status icon to image view
     * @param ivStatus The ImageView
     * @param symbol The symbol
     */
    @JvmStatic
    fun setStatusIcon(ivStatus: ImageView, symbol: String?) {
        // A null symbol falls back to the default colour.
        val statusColor = if (symbol == null) ColorUtils2.defaultColor else ColorUtils2.colorFor(symbol)
        var resId = 0
        var tintList: ColorStateList? = null

        // Red and neutral each have their own drawable. Red keeps the drawable's own colours (no
        // tint), neutral takes the theme icon tint, and any other colour tints the generic icon.
        when (statusColor) {
            StatusView.redColor -> {
                resId = DrawableIds.statusIconRed
            }
            StatusView.blackColor -> {
                resId = DrawableIds.statusIconNeutral
                tintList = ColorStateList.valueOf(
                    BaseUIUtil.resolveColor(
                        ivStatus.context,
                        DimenIds.iconTintColor
                    )
                )
            }
            else -> {
                tintList = ColorStateList.valueOf(statusColor)
                resId = DrawableIds.statusIcon
            }
        }

        // A null tint list removes any tint left from an earlier bind of the same view, so the red
        // icon is not recoloured.
        ImageViewCompat.setImageTintList(ivStatus, tintList)
        ivStatus.setImageResource(resId)
    }

    /**
     * Calculates OCO group color based on top-level-oca-group-id
     */
    @JvmStatic
    fun getOcoGroupColor(topLevelOcaGroupId: String, context: Context): Int {
        return if (ocoGroupColorIndex.containsKey(topLevelOcaGroupId)) {
            BaseUIUtil.resolveColor(context, OCO_COLOR_RES_IDS[ocoGroupColorIndex[topLevelOcaGroupId]!!])
        } else {
            // Parses the number after the "oco-" prefix, so "oco-7" gives 7. An id without the
            // prefix parses as a whole, so "12" gives 12.
            val ocoGroupIndex = topLevelOcaGroupId.removePrefix("oco-").toIntOrNull()
            if (ocoGroupIndex != null) {
                // Only parsable ids are cached. Unparsable ids fall through to the first colour on
                // every call.
                ocoGroupColorIndex[topLevelOcaGroupId] = ocoGroupIndex % OCO_COLOR_RES_IDS.size
                BaseUIUtil.resolveColor(context, OCO_COLOR_RES_IDS[ocoGroupColorIndex[topLevelOcaGroupId]!!])
            } else {
                // Unparsable ids always get the first colour.
                BaseUIUtil.resolveColor(context, DimenIds.ocoGroupColor1)
            }
        }

    }

    /**
     * Builds OCO group rows for the OCO groups of top-level orders (orders without a parent).
     */
    @JvmStatic
    fun buildOcoGroupRows(orderRowList: List<BaseOrderRow>): List<JaltaVioOCAGroupRow> {
        // Takes OCO group ids only from records with a null orderId and an ocaGroupId containing
        // "oco-". toSet drops duplicates and keeps first-seen order. The rows start with no
        // descriptions.
        return orderRowList.mapNotNull { it.orderRecord() }
            .mapNotNull { order -> order.ocaGroupId()?.takeIf { order.orderId == null && it.contains("oco-") } }
            .toSet()
            .toList()
            .map { ocoGroupId -> JaltaVioOCAGroupRow(ocoGroupId, emptyList()) }
    }

    /**
     * Formats quantity: a non-zero quantity is shown with the expiry, a non-zero base quantity is used
     * when there is no quantity, otherwise the given quantity text is returned.
     * @param quantity Direct quantity value
     * @param quantityText Already formatted quantity text
     * @param lastTradingDayOrExpiry Expiry date
     * @param baseQuantity Base quantity
     */
    @JvmStatic
    fun formatQuantity(
        quantity: Double?,
        quantityText: String?,
        lastTradingDayOrExpiry: String?,
        baseQuantity: Double?
    ): String {
        // A quantity of 0.0 is not null, so it skips the base quantity and returns quantityText.
        // For example, (0.0, "—", x, 3.0) gives "—". All-null input gives "".
        return when {
            quantity != null && quantity != 0.0 ->
                SpannableTextUtils.formatQuantityWithExpiry(lastTradingDayOrExpiry, NumberUtils.format(quantity)).toString()

            quantity == null && baseQuantity != null && baseQuantity != 0.0 ->
                NumberUtils.format(baseQuantity)

            else -> quantityText ?: ""
        }
    }

    /**
     * Sorts rows while preserving OCO groups as atomic units, and adds the OCO group row BEFORE each OCO group.
     *
     * Strategy:
     * 1. Separate rows with displayId (OCO) from regular rows
     * 2. Group OCO rows by displayId
     * 3. Sort each OCO group with the sort model
     * 4. Sort regular rows together with the first row of every OCO group
     * 5. Merge: insert OCO blocks (OCO group row + rows) at the positions of their first rows
     */
    @JvmStatic
    fun sortRowsWithOcoGroups(
        rowsForSorting: List<OrderRow>,
        sortModel: OrdersListAdapter.SortedOrdersModel
    ): List<Any> {
        // 1. Separate rows with displayId (OCO) from regular rows
        val regularRows = mutableListOf<OrderRow>()
        // Rows of each group, keyed by display id.
        val ocoGroups = mutableMapOf<String, MutableList<OrderRow>>()
        // Header row of each group. If two headers share an id, the last one wins.
        val ocoGroupRows = mutableMapOf<String, JaltaVioOCAGroupRow>()


        rowsForSorting.forEach { row ->
            val ocoDisplayId = row.getDisplayIdOrNull()
            if (ocoDisplayId != null) {
                // Among rows with a display id, isEditable marks the group header. The cast throws
                // if any other editable row carries a display id.
                if (row.isEditable) {
                    ocoGroupRows[ocoDisplayId] = row as JaltaVioOCAGroupRow
                } else {
                    ocoGroups.getOrPut(ocoDisplayId) { mutableListOf() }.add(row)
                }

            } else {
                regularRows.add(row)
            }
        }

        // 2. Sort rows inside each OCO group with the sort model
        ocoGroups.forEach { (ocoId, rows) ->
            ocoGroups[ocoId] = sortModel.sort(rows).toMutableList()
        }

        // 3. Create placeholders for OCO groups and add them to regular rows
        val placeholderToOcoId = mutableMapOf<Long, String>()
        val placeholdersForSort = mutableListOf<OrderRow>()

        // A group list is created only when a row is added to it, so first() never fails.
        ocoGroups.forEach { (ocoId, rows) ->
            val master = rows.first() // First row of the sorted group stands for the group
            // Step 5 finds groups by orderId. A regular row with the same orderId as a group's
            // first row would be expanded as that group.
            val placeholderId = master.orderId()
            placeholderToOcoId[placeholderId] = ocoId
            placeholdersForSort.add(master)
        }

        val combinedForSort = mutableListOf<OrderRow>()
        combinedForSort.addAll(regularRows)
        // Each group is placed where its first sorted row lands among the regular rows.
        combinedForSort.addAll(placeholdersForSort)

        // 4. Apply sort model to combined list
        val sortedCombined = sortModel.sort(combinedForSort)

        // 5. Build final result: regular rows + OCO blocks in sorted positions
        val result = mutableListOf<Any>()

        sortedCombined.forEach { row ->
            val ocoId = placeholderToOcoId[row.orderId()]
            if (ocoId != null) {
                val rowsInOcoGroup = ocoGroups[ocoId] ?: return@forEach
                // A group with no header row is still emitted, just without a header.
                val ocoGroupRow = ocoGroupRows[ocoId]
                if (ocoGroupRow != null) {
                    val orderDescriptions = rowsInOcoGroup
                        .filter {
                            // The header lists only the group's rows that have no parent, in the
                            // group's sorted order.
                            it.parentOrderId() == null
                        }
                        .map {
                            getRowDescription(it)
                        }
                    // The header is copied with fresh descriptions on every sort. The incoming
                    // header row is left as it was.
                    val orderDescriptionRow = ocoGroupRow.copy(orderDescriptions = orderDescriptions)
                    result.add(orderDescriptionRow) // Header first
                }
                result.addAll(rowsInOcoGroup)
            } else {
                result.add(row)
            }
        }
        // Mixes OrderRow and JaltaVioOCAGroupRow, hence List<Any>.
        return result
    }

    /**
     * Get derived display trading symbol name without exchange part.
     */
    fun getOrderSymbol(orderRecord: OrderData): String? {
        var symbol = orderRecord.symbol()
        val secType = orderRecord.secType()
        // A futures order without a symbol uses its local symbol. Any order still without a symbol
        // uses the company name when that setting is on.
        if (symbol.isNullOrEmpty() && SecType.isFuturesCode(secType)) {
            symbol = orderRecord.localSymbol()
        }
        if (symbol.isNullOrEmpty() && AppConfig.instance.isShowCompanyName) {
            symbol = orderRecord.companyName()
        }
        // Crypto always yields null, whatever fallback was found.
        return if (secType != null && SecType.isCrypto(SecType.fromCode(secType))) {
            null
        } else {
            symbol
        }
    }

    /**
     * Builds the display name of the order.
     * Description-only orders and futures use the description, other types are formatted from
     * the security type and local symbol; related-to text is appended when it matches.
     */
    fun getOrderDisplayName(orderRecord: OrderData): String {
        // The result of isDescriptionOnly may be null, and null counts as false.
        if (orderRecord.isDescriptionOnly() == true) {
            return orderRecord.description() ?: ""
        }
        // A null security type gives "".
        return orderRecord.secType()?.let { tradingClass ->
            var displayName: String? = null
            if (SecType.isFuturesCode(tradingClass)) {
                displayName = orderRecord.description() ?: ""
            } else {
                // When the formatted symbol is empty, the local symbol is used, then the
                // description.
                displayName = StringFormatUtils.formatLocalSymbol(tradingClass, orderRecord.localSymbol())
                if (displayName.isNullOrEmpty()) {
                    displayName = if (orderRecord.localSymbol().isNullOrEmpty()) {
                        orderRecord.description() ?: ""
                    } else {
                        orderRecord.localSymbol()
                    }
                }
            }

            // The related-to text is appended with a space only when there are matches and the
            // text is non-empty.
            if (orderRecord.relatedTo()?.hasMatches() == true  && !orderRecord.relatedToText().isNullOrEmpty()) {
                // Have relatedTo matches
                displayName = StringFormatUtils.concatAll(displayName, " ", orderRecord.relatedToText())
            }
            displayName
        } ?: ""
    }

    /**
     * Get user friendly row description to show as OCO row title.
     */
    @JvmStatic
    fun getRowDescription(liveOrderRow: BaseOrderRow): String {
        // A custom description wins over the row's description. A row without an order record
        // gives "".
        return liveOrderRow.orderRecord()?.let { order ->
            val descr =
                if (order.hasCustomDescription()) order.customDescription() else liveOrderRow.description()
            StringUtils.notNull(
                descr
            )
        } ?: ""
    }

    /**
     * Check if order has an active OCO peer (another active order of the same OCO group or with the same parent).
     */
    @JvmStatic
    fun hasActiveOcoPeer(allOrders: List<OrderRecord3>?, order: OrderRecord3?): Boolean {
        if (allOrders.isNullOrEmpty() || order == null) return false

        // cachedLabel holds the top-level OCA group id set by resolveParentOrderTexts.
        val orderOcaGroupId = order.cachedLabel
        val orderId = order.orderId
        var hasOcoPeer = false

        if (orderOcaGroupId != null && orderOcaGroupId.contains("oco-")) {
            // recordId excludes the order itself. Only active peers count.
            hasOcoPeer = allOrders.any { allOrder ->
                //Order Oca Group id prefix oco and same
                allOrder.cachedLabel == orderOcaGroupId &&
                        allOrder.recordId() != order.recordId() &&
                        OrderStatus.isActive(allOrder.statusId())
            }
        }

        // resolveParentOrderTexts follows orderId as the parent link, so this matches active
        // siblings under the same parent.
        if (!hasOcoPeer && orderId != null) {
            hasOcoPeer = allOrders.any { allOrder ->
                //Order Parent id is same
                allOrder.orderId == orderId &&
                        allOrder.recordId() != order.recordId() &&
                        OrderStatus.isActive(allOrder.statusId())
            }
        }
        return hasOcoPeer
    }

    @JvmStatic
    fun showAttachedOrderInfo(view: TextView?, text: String?, attachedOrder: Order?, attachedOrderType: AttachedOrderType) {
        if (view == null) return
        if (StringUtils.isNotEmpty(text) && attachedOrder != null) {
            // The bullet indent is reduced by 4 px.
            val leadingMargin = ResourceStrings.getDimensionPixelSize(DimenRes.bulletIndent) - 4
            view.visibility = View.VISIBLE

            val leadingText = SpannableStringBuilder().apply {
                append(SpannableTextUtils.highlightMatch(view.context, text, Side.fromCharacter(attachedOrder.getSide())))

                // Three spaces act as the icon slot. The span covers the last two, so one space
                // stays between the text and the icon.
                val iconPlaceholderStart = length
                append("   ")
                // Throws if the icon resource cannot be loaded.
                val drawable = AppCompatResources.getDrawable(view.context, attachedOrderType.iconResId)!!.apply {
                    setTint(BaseUIUtil.resolveColor(view.context, DimenIds.iconTintColor)) // Order type color
                    // For example, 40 px text gives a 32 px icon.
                    val size = (view.textSize * 0.8).toInt() // 80% of text height
                    setBounds(0, 0, size, size)
                }

                setSpan(
                    ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                    iconPlaceholderStart + 1, // mid-position
                    length,
                    0
                )

                // The bullet spans the whole text, icon included.
                setSpan(
                    BulletSpan(leadingMargin),
                    0,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            view.text = leadingText
        } else {
            // Hiding and clearing stops a reused view from showing stale text.
            view.visibility = View.GONE
            view.text = null
        }
    }

    /**
     * Shows bullet text label
     */
    @JvmStatic
    fun showBulletText(view: TextView?, text: String?) {
        if (view == null) return
        if (StringUtils.isNotEmpty(text)) {
            // Same 4 px reduction of the indent as in showAttachedOrderInfo.
            val leadingMargin = ResourceStrings.getDimensionPixelSize(DimenRes.bulletIndent) - 4
            view.visibility = View.VISIBLE
            val leadingText = SpannableStringBuilder()
            leadingText.append(text)
            val bulletSpan = BulletSpan(
                leadingMargin,
                ResourceStrings.getColor(ColorRes.bulletColor)
            )
            leadingText.setSpan(
                bulletSpan,
                0,
                leadingText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            view.text = leadingText
        } else {
            view.visibility = View.GONE
            view.text = null
        }
    }


    /**
     * Uses the same "oco-" test on cachedLabel as hasActiveOcoPeer. It is false until
     * resolveParentOrderTexts has filled the label.
     */
    @JvmStatic
    fun isOcoOrder(record: OrderRecord3): Boolean {
        val ocaAttribute = record.cachedLabel
        return ocaAttribute != null && ocaAttribute.contains("oco-")
    }

    /**
     * Groups rows by their top-level OCA group id (rows without one fall back to the id of the
     * last non-attached order) and updates the OCO block flags of every group.
     * Recurring investment rows and separator rows are skipped.
     */
    @JvmStatic
    fun updateOcoGroupRows(rowsToUpdate: List<OrderRow>) {
        // Keeps groups in the order they first appear.
        val groupedByOca = LinkedHashMap<String, MutableList<OrderRow>>()
        // Unlabelled rows seen before any non-attached row are grouped under "-1".
        var lastOrderId = -1L
        rowsToUpdate.forEach { row ->
            val ocaGroupId =
                row.orderRecord()?.cachedLabel
            if (!row.isSeparator() && row !is RecurringInvestmentRow) {
                if (!row.isChildOrder()) {
                    // An attached row without a label joins the group of the nearest preceding
                    // non-attached row.
                    lastOrderId = row.orderId()
                }
                val groupId = ocaGroupId ?: lastOrderId.toString()
                JsonUtils.addToMultiMap(groupedByOca, groupId, row)
            }
        }
        groupedByOca.values.forEach { group ->
            updateOcoFlags(group)
        }
    }

    /**
     * update order flags for rows in given list
     */
    fun updateOcoFlags(rows: List<OrderRow>) {

        // First pass: level-0 rows open numbered blocks from 1. Level-1 rows before any level-0
        // row fall under block 0.
        var sellIndex = 0
        var firstSellOrderId: Long? = null
        var lastSellOrderId: Long? = null
        var lastSellIndex = 0
        val lastChildIndexBySellIndex = mutableMapOf<Int, Int>()
        val lowestBuyAuxPriceLine1BySellIndex = mutableMapOf<Int, Long>()
        val lowestSellAuxPriceLine2BySellIndex = mutableMapOf<Int, Long>()

        rows.forEachIndexed { i, row ->
            when (row.nestingLevel()) {
                0 -> {
                    sellIndex++
                    if (firstSellOrderId == null) {
                        firstSellOrderId = row.orderId()
                    }
                    lastSellOrderId = row.orderId()
                    lastSellIndex = i
                }
                1 -> {
                    lastChildIndexBySellIndex[sellIndex] = i
                    if (!lowestBuyAuxPriceLine1BySellIndex.containsKey(sellIndex)) {
                        lowestBuyAuxPriceLine1BySellIndex[sellIndex] = row.orderId()
                    }
                    lowestSellAuxPriceLine2BySellIndex[sellIndex] = row.orderId()
                }
            }
        }
        // The second pass repeats the block count so its indices match the maps from the first
        // pass.
        var sellRowIndex =0
        rows.forEachIndexed { i, row ->

            val side = row.nestingLevel()
            if (side == 0) {
                sellRowIndex++
            }
            val orderId = row.orderId()

            val rowOrder = row.orderRecord()
            rowOrder?.setParentOrder(
                OrderItemGroupMetadata(
                    connectorStart = if (side <= 1) (orderId == firstSellOrderId || orderId == lowestBuyAuxPriceLine1BySellIndex[sellRowIndex]) else null,
                    connectorEnd = if (side <= 1) (orderId == lastSellOrderId || orderId == lowestSellAuxPriceLine2BySellIndex[sellRowIndex]) else null,
                    hasSubsequentFirstLevelOrderInGroup = i < lastSellIndex,
                    hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder = i < (lastChildIndexBySellIndex[sellRowIndex] ?: 0),
                    isFirstInGroup = orderId == rows.first().orderId(),
                    isLastOrderInGroup = orderId == rows.last().orderId(),
                    hasDirectChildren = rows.size > i + 1 && rows[i + 1].parentOrderId() == row.orderId(),
                )
            )
        }


    }

    /**
     * Resolves the top-level OCA group id of every order with an OCA group by following its parent chain.
     * The label is cleared when a parent of the chain is missing.
     */
    @JvmStatic
    fun resolveParentOrderTexts(storage: JaltaVioSubscription) {

        // A null map leaves every label unchanged.
        @Suppress("UNCHECKED_CAST")
        val allOrders = storage.orders as Map<Long, OrderRecord3>? ?: return
        allOrders.values.forEach { order ->
            order.cachedLabel = null
            if (order.ocaGroupId() != null) {

                var currentOrder: OrderRecord3? = order
                var parentId: Long? = order.orderId

                // Follows orderId as the parent link. For C→B→A with A's orderId null, C gets A's
                // ocaGroupId. A missing parent ends with null, and an order whose own orderId is
                // null keeps its own group id.
                while (parentId != null) {
                    currentOrder = allOrders[parentId]
                    parentId = currentOrder?.orderId
                }
                order.cachedLabel = currentOrder?.ocaGroupId()
            }
        }
    }



}
