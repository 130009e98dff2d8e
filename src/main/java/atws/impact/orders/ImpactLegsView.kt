/*
 * Builds a vertical list of order-leg rows under a parent record and, optionally, draws a dashed
 * connector with hollow dots beside them. updateLegs turns each leg into a LegRow whose label
 * reads as side, absolute ratio and description, for example "SELL 2 <description>". The row set
 * is cached per parent record key and is rebuilt on later calls until every leg has a description.
 * Once the cache holds, later calls can refresh value and status texts in place. onDraw reads the
 * laid-out children to place the dots, so it depends on the rows that updateLegs added.
 */
package atws.impact.orders

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import atws.shared.ui.component.MeasureCacheInvalidator
import atws.shared.util.BaseUIUtil

import control.Record
import control.Side

import app.contracts.SymbolInfo

import resources.DimenIds
import resources.DrawableIds
import resources.LayoutIds
import resources.StyleableIds
import resources.ViewIds

import utils.JsonUtils

import app.navigation.NavigationHub

/**
 * Reports measure changes upward through MeasureCacheInvalidator whenever the row set is replaced.
 */
class ImpactLegsView(context: Context?, attributeSet: AttributeSet?) : LinearLayout(context, attributeSet), MeasureCacheInvalidator {
    private var backgroundColor = 0
    private var lineColor = 0
    private var strokeWidth = 0f
    /**
     * Stays false until a build finds a description for every leg, so each updateLegs call
     * rebuilds the rows until then.
     */
    private var cacheValid = false
    /**
     * When true and the cache is valid, updateLegs rewrites value and status texts on every call.
     */
    private var updateTexts = false
    private var drawConnectors = true
    private var showSideLabel = true
    private var rowLayoutId = LayoutIds.impact_leg_row
    /**
     * Key of the record the rows were built from; a different key forces a rebuild.
     */
    private var parentRecordKey: String? = null
    private val circlePaint = Paint()
    private val linePaint = Paint()
    /**
     * Width and height of each connector dot in pixels; it sets both the dot box and its centre
     * offset in onDraw.
     */
    private val dotSize = BaseUIUtil.dpToPx(8)
    /**
     * Rows in child order; it is cleared and refilled together with removeAllViews so it matches
     * the children.
     */
    private val rows = ArrayList<LegRow>()

    /**
     * Called from init before readAttributes, so drawConnectors still holds its default of true
     * here.
     */
    private fun initPaints() {
        // Views such as LinearLayout skip onDraw unless this flag is cleared, and the connectors
        // are drawn there.
        setWillNotDraw(false)
        orientation = 1
        if (drawConnectors) {
            strokeWidth = BaseUIUtil.dpToPx(2).toFloat()
            lineColor = BaseUIUtil.getColorFromView(this, DimenIds.legsLineColor)
            // The dots are filled with the window background so the dashed line does not show
            // through them.
            backgroundColor = BaseUIUtil.getColorFromView(this, android.R.attr.windowBackground)
            circlePaint.style = Paint.Style.STROKE
            circlePaint.color = lineColor
            circlePaint.isAntiAlias = true
            circlePaint.strokeWidth = BaseUIUtil.dpToPx(1).toFloat()
            linePaint.color = lineColor
            linePaint.isAntiAlias = true
            // Gives a dash about 1dp long with a 2px gap, making a dotted line.
            linePaint.pathEffect = DashPathEffect(floatArrayOf(BaseUIUtil.dpToPx(1).toFloat(), 2.0f), 1.0f)
            linePaint.strokeWidth = BaseUIUtil.dpToPx(1).toFloat()
        }
    }

    /**
     * Returns 0 for null or non-numeric status text, and updateLegs treats 0 as "clear the
     * background". For numeric text, a negative value picks the negative drawable and anything
     * else, zero included, picks the positive one.
     */
    fun getStatusBackgroundRes(status: String?): Int {
        if (status == null) return 0
        if (BaseUIUtil.isNotNumeric(status)) return 0
        return if (BaseUIUtil.isNegative(status)) DrawableIds.status_negative_background else DrawableIds.status_positive_background
    }

    /**
     * True when the ratio's sign runs against the given side: BUY with ratio -1 matches, BUY with
     * 0 does not, SELL with 0 matches. A null side never matches.
     */
    fun isSideMatch(side: Side?, ratio: Int): Boolean {
        return (side == Side.BUY && ratio < 0) || (side == Side.SELL && ratio >= 0)
    }

    fun readAttributes(attrs: AttributeSet?) {
        val obtainStyledAttributes = context.obtainStyledAttributes(attrs, StyleableIds.ImpactLegsView)
        try {
            drawConnectors = obtainStyledAttributes.getBoolean(StyleableIds.ImpactLegsView_drawConnectors, true)
            showSideLabel = obtainStyledAttributes.getBoolean(StyleableIds.ImpactLegsView_showSideLabel, true)
            updateTexts = obtainStyledAttributes.getBoolean(StyleableIds.ImpactLegsView_updateTexts, false)
            // Replaces the row layout inflated for each leg; that layout must contain leg_name,
            // because LegRow looks it up as non-null.
            rowLayoutId = obtainStyledAttributes.getResourceId(StyleableIds.ImpactLegsView_rowLayout, LayoutIds.impact_leg_row)
        } finally {
            obtainStyledAttributes.recycle()
        }
    }

    /**
     * For each leg it finds the leg's ratio in the parent's legsInfo and labels the row. Example
     * with side BUY: a ratio of -2 gives "SELL 2 …" and a ratio of 3 gives "BUY 3 …". Only the
     * sign of the ratio decides the label; its absolute value is shown.
     */
    fun updateLegs(parentRecord: Record, side: Side) {
        if (parentRecord.recordKey() != parentRecordKey) {
            cacheValid = false
            parentRecordKey = parentRecord.recordKey()
        }
        val legs = parentRecord.legsList
        // All rows are built into a new list first and only swapped in afterwards, so the old
        // children stay shown while the new rows are inflated.
        if (!cacheValid) {
            val newRows = ArrayList<LegRow>()
            var describedCount = 0
            for (record in legs) {
                val ratio = parentRecord.legsInfo().findLeg(record.legsInfo()).ratio()
                val sideLabel: SpannableString
                if (showSideLabel) {
                    val sideColor: Int
                    val sideName: String
                    // The label colour is applied only when side labels are shown; otherwise the
                    // same SELL/BUY text is used without a colour span.
                    if (isSideMatch(side, ratio)) {
                        sideName = Side.SELL.name()
                        sideColor =
                            BaseUIUtil.getColorFromView(this, DimenIds.sellSideColor)
                    } else {
                        sideName = Side.BUY.name()
                        sideColor =
                            BaseUIUtil.getColorFromView(this, DimenIds.buySideColor)
                    }
                    sideLabel = SpannableString(sideName)
                    sideLabel.setSpan(ForegroundColorSpan(sideColor), 0, sideLabel.length, 33)
                } else {
                    sideLabel = SpannableString(
                        if (isSideMatch(side, ratio)) {
                            Side.SELL.name()
                        } else {
                            Side.BUY.name()
                        }
                    )
                }
                // A null or empty description still produces a row, but that leg is not counted
                // toward making the cache valid.
                val description = SymbolInfo.describeRecord(record)

                if (!description.isNullOrEmpty()) {
                    describedCount++
                }
                val rowView =
                    JsonUtils.inflate(this, rowLayoutId)
                newRows.add(
                    LegRow(
                        rowView,
                        TextUtils.concat(sideLabel, " ", kotlin.math.abs(ratio).toString(), " ", description),
                        record
                    )
                )
            }
            // The rows are kept until every leg has a description
            if (describedCount == parentRecord.legsInfo().legs.size) {
                cacheValid = true
            }
            // Views and the rows list are replaced together so that rows[i] always matches child
            // i.
            removeAllViews()
            rows.clear()
            for (row in newRows) {
                rows.add(row)
                addView(row.rowView)
            }
            // Requests a redraw so the connector matches the new children, and tells a parent that
            // caches measurements that the height may have changed.
            invalidate()
            invalidateMeasureCache()
        }
        // Runs only after a complete build, so rows built from partial descriptions never receive
        // value or status updates.
        if (updateTexts && cacheValid) {
            for (legRow in rows) {
                legRow.valueView?.setText(legRow.record.getValueText())
                val status = legRow.record.getStatusText()
                legRow.statusView?.setText(status)
                val statusBackgroundRes = getStatusBackgroundRes(status)
                if (statusBackgroundRes != 0) {
                    legRow.statusView?.setBackgroundResource(statusBackgroundRes)
                } else {
                    legRow.statusView?.setBackgroundDrawable(null)
                }
                // The text colour comes from the status string itself, separate from the
                // background chosen above.
                legRow.statusView?.setTextColor(NavigationHub.getReportIntents().colorFor(status, true))
            }
        }
    }

    /**
     * Only the direct parent is notified, and only if it implements the interface; otherwise this
     * does nothing.
     */
    override fun invalidateMeasureCache() {
        val parent = getParent()
        if (parent is MeasureCacheInvalidator) {
            parent.invalidateMeasureCache()
        }
    }

    /**
     * Each dot's top-left corner is at the left edge, or in RTL at the right edge minus the dot
     * width, vertically centred on its child. Example: a child at y=100 with height 40 and a
     * dotSize of 16 puts the dot's top at 100+20-8=112 and its centre at 120. The halves use
     * integer division.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (drawConnectors) {
            val points = ArrayList<FloatArray>()
            val lineStart = FloatArray(2)
            val lineEnd = FloatArray(2)
            val x = if (BaseUIUtil.isRtl()) (width - strokeWidth) - dotSize else strokeWidth
            val childCount = getChildCount()
            for (i in 0 until childCount) {
                val childAt = getChildAt(i)
                val y = (childAt.height / 2 - this.dotSize / 2) + childAt.y
                points.add(floatArrayOf(x, y))
                if (i == 0) {
                    lineStart[0] = x + (this.dotSize / 2)
                    lineStart[1] = y + (this.dotSize / 2)
                }
                if (i == getChildCount() - 1) {
                    lineEnd[0] = x + (this.dotSize / 2)
                    lineEnd[1] = y + (this.dotSize / 2)
                }
            }
            // The dashed line runs from the first dot's centre to the last one's. With no children
            // both ends stay at (0,0), so nothing visible is drawn.
            canvas.drawLine(lineStart[0], lineStart[1], lineEnd[0], lineEnd[1], this.linePaint)
            // Each dot is painted twice: a background-coloured fill that hides the dashed line
            // under it, then a stroked outline. The paint is switched back to STROKE each time, so
            // the next frame starts in the same state.
            for (point in points) {
                this.circlePaint.style = Paint.Style.FILL
                this.circlePaint.color = this.backgroundColor
                val fillX = point[0]
                val fillY = point[1]
                canvas.drawOval(fillX, fillY, fillX + this.dotSize, fillY + this.dotSize, this.circlePaint)
                this.circlePaint.style = Paint.Style.STROKE
                this.circlePaint.color = this.lineColor
                val strokeX = point[0]
                val strokeY = point[1]
                canvas.drawOval(strokeX, strokeY, strokeX + this.dotSize, strokeY + this.dotSize, this.circlePaint)
            }
        }
    }

    /**
     * Uses BUY as the reference side, so negative ratios are labelled SELL and all others BUY.
     */
    fun setLegs(parentRecord: Record) {
        updateLegs(parentRecord, Side.BUY)
    }

    init {
        initPaints()
        readAttributes(attributeSet)
    }

    /**
     * Binds one inflated row. The name view must exist in the layout, while the value and status
     * views are optional and updateLegs skips them when absent.
     */
    class LegRow(m_layout: View, name: CharSequence, m_record: Record) {
        val rowView: View = m_layout
        val record: Record = m_record
        private val nameView: TextView = m_layout.findViewById(ViewIds.leg_name)
        val valueView: TextView? = m_layout.findViewById(ViewIds.leg_value)
        val statusView: TextView? = m_layout.findViewById(ViewIds.leg_status)

        init {
            nameView.setText(name)
        }
    }
}
