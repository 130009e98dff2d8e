/*
 * Option-chain row container that draws one of two decorations. In active order mode it draws a
 * colored border, diagonal hatching and a buy or sell action label. Otherwise, with position
 * highlighting on, it draws a fixed-color border. The action and position labels exclude each
 * other: bringing one in removes the other from the layout. Paints are built once at construction,
 * and every state setter ends with invalidate so onDraw repaints.
 */
package atws.impact.options

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat

import atws.app.R
import atws.shared.util.BaseUIUtil
import app.resources2.ResourceStrings
import text.StringUtils
import utils.JsonUtils

class ImpactOptionsRolledContractRowLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        // initPaints only assigns the paints, so the later initializers of the label and flag
        // fields overwrite nothing it set.
        initPaints()
    }
    lateinit var m_positionBorderPaint: Paint
    lateinit var m_borderPaint: Paint
    lateinit var m_diagonalLinePaint: Paint
    var actionLabel: TextView? = null
    var positionLabel: TextView? = null

    var positionHighlighted = false
    var active = false

    /**
     * With show true and empty text no new label is made, but the action label is still removed,
     * and an existing position label keeps its old text. With show false the label is only hidden.
     */
    fun showPosition(show: Boolean, positionText: String?) {
        positionHighlighted = show
        if (show && ensurePositionLabel(StringUtils.isNotEmpty(positionText))) {
            positionLabel!!.text = ResourceStrings.formatString(
                R.string.IMPACT_OPTIONS_POSITION,
                BaseUIUtil.formatPosition(positionText),
            )
        }
        positionLabel?.visibility = if (show) View.VISIBLE else View.GONE
        invalidate()
    }

    /**
     * Requires initPaints to have run; showActionLabel guarantees the actionLabel used below. A
     * BUY waiting mode shows the negative color with the sell label, and any other mode shows the
     * accent color with the buy label.
     */
    fun setOrderMode(active: Boolean, waitingModeType: ImpactOptionChainSubscription.Mode) {
        this.active = active
        if (active) {
            showActionLabel()
            val color: Int
            if (waitingModeType == ImpactOptionChainSubscription.Mode.BUY) {
                color = BaseUIUtil.getAttrColor(this, R.attr.impact_negative)
                m_diagonalLinePaint.color = AppCompatResources.getColorStateList(context, R.color.impact_negative_20).defaultColor
                actionLabel!!.text = ResourceStrings.getString(R.string.SELL_ORDER_SHORT)
            } else {
                color = BaseUIUtil.getAttrColor(this, R.attr.impact_accent)
                m_diagonalLinePaint.color = AppCompatResources.getColorStateList(context, R.color.impact_accent_20).defaultColor
                actionLabel!!.text = ResourceStrings.getString(R.string.BUY_ORDER_SHORT)
            }
            m_borderPaint.color = color
            // Tints the label's background with the same color as the border.
            DrawableCompat.setTint(actionLabel!!.background, color)
        } else {
            hideActionLabel()
        }
        invalidate()
    }

    fun hideActionLabel() {
        actionLabel?.visibility = View.GONE
    }

    fun initPaints() {
        // A FrameLayout skips onDraw by default, and this call makes the custom border and
        // hatching draw.
        setWillNotDraw(false)
        val borderColor = BaseUIUtil.getAttrColor(this, R.attr.impact_fg_strong)
        // Both the border and the position border use a 4dp stroke; the hatching uses 1dp.
        val borderWidth = BaseUIUtil.dpToPx(4).toFloat()
        val lineWidth = BaseUIUtil.dpToPx(1).toFloat()

        val paint = Paint()
        paint.strokeWidth = borderWidth
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        m_borderPaint = paint

        val linePaint = Paint()
        linePaint.strokeWidth = lineWidth
        linePaint.isAntiAlias = true
        m_diagonalLinePaint = linePaint

        val positionPaint = Paint()
        positionPaint.strokeWidth = borderWidth
        positionPaint.isAntiAlias = true
        positionPaint.style = Paint.Style.STROKE
        positionPaint.color = borderColor
        m_positionBorderPaint = positionPaint
    }

    /**
     * Inflates the label only once and reuses it later.
     */
    fun showActionLabel() {
        positionLabel?.apply {
            removeView(this)
            positionLabel = null
        }
        if (actionLabel == null) {
            actionLabel = JsonUtils.inflate(this, R.layout.impact_rolled_contract_action_label, true)
                .findViewById(R.id.original_contract_action_label)
        }
    }

    /**
     * Returns whether a position label now exists; with drawWarning false it never creates one,
     * yet it still removes the action label.
     */
    fun ensurePositionLabel(drawWarning: Boolean): Boolean {
        actionLabel?.apply {
            removeView(this)
            actionLabel = null
        }
        if (drawWarning && positionLabel == null) {
            positionLabel = JsonUtils.inflate(this, R.layout.impact_option_position_label, true)
                .findViewById(R.id.contract_position)
        }
        return positionLabel != null
    }

    /**
     * Active mode takes precedence, so the position border is not drawn while an order mode is
     * active.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (active) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), m_borderPaint)
            // Hatch the row with diagonal lines, mirrored for right-to-left layouts
            val lineSpace = width.toFloat() / 60
            val lines = (height.toFloat() / lineSpace).toInt() + 60

            for (i in 0 until lines) {
                val startX = i * lineSpace + lineSpace - (if (BaseUIUtil.isRtl()) height else 0)
                val endX = if (BaseUIUtil.isRtl()) height + startX else startX - height
                canvas.drawLine(startX, 0f, endX, height.toFloat(), m_diagonalLinePaint)
            }
        } else if (positionHighlighted) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), m_positionBorderPaint)
        }
    }
}
