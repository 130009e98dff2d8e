package atws.shared.ui.tooltip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import atws.shared.util.BaseUIUtil

/**
 * A bubble with an arrow that points at an anchor view, shown in an overlay over a host container.
 * The gravity tells where the bubble goes: TOP puts its top edge under the anchor (the bubble is
 * below it), BOTTOM puts it above the anchor; the horizontal part aligns it with the anchor's start,
 * end or center. The overlay can dim the screen, show a highlight (or a snapshot) over the anchor,
 * swallow touches, and dismiss the tooltip on a tap when cancellable.
 */
open class Tooltip(
    context: Context,
    innerLayoutId: Int,
    private val interceptViewId: Int? = null,
    private val arrowColor: Int,
    gravity: Int,
    private val cancellable: Boolean,
    private val filterView: View?,
    private val consumeEvent: Boolean,
    private val backgroundAlpha: Int?
) {

    enum class State {
        CREATED, SHOWING, HIDDEN, DISMISSED
    }

    /**
     * Tooltip with a highlight drawn over the anchor, for a given type.
     */
    constructor(
        context: Context, layoutId: Int, highlight: Drawable?, bgColor: Int, gravity: Int, cancellable: Boolean,
        type: TooltipType?, circleBg: Boolean, arrowId: Int?
    ) : this(context, layoutId, null as Int?, bgColor, gravity, cancellable, null as View?, true, if (circleBg) DIM_COLOR else null) {
        this.highlight = highlight
        this.type = type
        this.arrowId = arrowId
    }

    /**
     * Tooltip that shows the given drawable (e.g. a snapshot of the anchor) over the anchor.
     */
    constructor(
        context: Context, layoutId: Int, anchorDrawable: Drawable?, bgColor: Int, gravity: Int, cancellable: Boolean,
        filterView: View?, consumeEvent: Boolean
    ) : this(context, layoutId, null as Int?, bgColor, gravity, cancellable, filterView, consumeEvent, null as Int?) {
        this.highlight = anchorDrawable
    }

    var gravity: Int = gravity

    var state: State = State.CREATED
        private set

    val contentView: View

    @JvmField
    protected val margin: Int = BaseUIUtil.dpToPx(8)

    protected val anchorOffset: Int = anchorSpacing

    private var highlight: Drawable? = null
    private var type: TooltipType? = null
    private var arrowId: Int? = null
    private var dismissAction: Runnable? = null
    private var overlay: FrameLayout? = null
    private var bubble: LinearLayout? = null
    private var arrow: ArrowView? = null
    private var host: ViewGroup? = null
    private var anchor: View? = null

    init {
        contentView = createView(context, innerLayoutId)
        interceptViewId?.let { id -> contentView.findViewById<View>(id)?.setOnClickListener { dismiss() } }
    }

    fun state(): State = state

    fun gravity(): Int = gravity

    fun contentView(): View = contentView

    fun view(): View = contentView

    /**
     * Inflates the content of the bubble.
     */
    open fun createView(c: Context, layoutId: Int): View = LayoutInflater.from(c).inflate(layoutId, null, false)

    /**
     * The anchor's rectangle on screen.
     */
    open fun getAnchorRect(anchor: View): Rect = Rect().also { anchor.getGlobalVisibleRect(it) }

    /**
     * The rectangle the highlight covers.
     */
    open fun highlightRect(v: View): Rect = getAnchorRect(v)

    /**
     * The rectangle on screen the bubble is placed against.
     */
    open fun getAnchorFrame(parent: View): Rect = highlightRect(parent)

    /**
     * Extra distance between the anchor frame and the bubble.
     */
    open fun getVerticalOffset(): Int = 0

    /**
     * The gap between the host's left edge and the bubble; viewShown is the anchor frame.
     */
    open fun leftOffset(screenLocation: Rect, viewShown: Rect): Int = sideMargin

    /**
     * The gap between the bubble and the host's right edge.
     */
    open fun rightOffset(screenLocation: Rect, viewShown: Rect): Int = sideMargin

    open fun getLeftMargin(hostRect: Rect, thisRect: Rect): Int = leftOffset(hostRect, thisRect)

    open fun getRightMargin(hostRect: Rect, thisRect: Rect): Int = rightOffset(hostRect, thisRect)

    /**
     * The bubble's layout width, given its left offset: the whole width between the margins by
     * default, or e.g. WRAP_CONTENT.
     */
    open fun popupWidth(xOffset: Int): Int = ViewGroup.LayoutParams.MATCH_PARENT

    open fun getTooltipHeight(displayHeight: Int): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Whether the bubble is kept inside the host's bounds.
     */
    open fun isClippingEnabled(): Boolean = true

    /**
     * Adds what the overlay shows under the bubble: the dim background and the highlight.
     */
    open fun addOverlay(layout: FrameLayout) {
        backgroundAlpha?.let { layout.setBackgroundColor(it) }
    }

    fun setDismissAction(action: Runnable?) {
        dismissAction = action
    }

    fun setDismissListener(listener: Runnable?) = setDismissAction(listener)

    fun setOnDismissListener(listener: Runnable?) = setDismissAction(listener)

    /**
     * Shows the tooltip in the given container, pointing at the anchor.
     */
    fun show(container: ViewGroup, anchor: View) {
        if (state == State.SHOWING || state == State.DISMISSED) {
            return
        }
        host = container
        this.anchor = anchor
        val context = container.context
        val overlay = object : FrameLayout(context) {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouchEvent(event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP && cancellable) {
                    dismiss()
                }
                if (filterView != null && isInside(filterView, event)) {
                    return false
                }
                return consumeEvent || cancellable
            }
        }
        addOverlay(overlay)
        val highlightView = ImageView(context)
        highlight?.let { highlightView.setImageDrawable(it) }
        overlay.addView(highlightView, FrameLayout.LayoutParams(0, 0))

        val below = isBelow()
        val bubble = LinearLayout(context)
        bubble.orientation = LinearLayout.VERTICAL
        val arrow = ArrowView(context, arrowColor, below)
        arrowId?.let { arrow.setBackgroundResource(it) }
        val arrowSize = BaseUIUtil.dpToPx(ARROW_DP)
        val body = FrameLayout(context)
        body.setBackgroundColor(arrowColor)
        (contentView.parent as? ViewGroup)?.removeView(contentView)
        body.addView(contentView)
        if (below) {
            bubble.addView(arrow, LinearLayout.LayoutParams(arrowSize * 2, arrowSize))
            bubble.addView(body)
        } else {
            bubble.addView(body)
            bubble.addView(arrow, LinearLayout.LayoutParams(arrowSize * 2, arrowSize))
        }
        overlay.addView(bubble, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getTooltipHeight(container.height)))
        container.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        this.overlay = overlay
        this.bubble = bubble
        this.arrow = arrow
        state = State.SHOWING
        type?.onShown()
        overlay.post { position(highlightView) }
    }

    /**
     * Places the bubble again, e.g. after the anchor moved.
     */
    fun updatePosition(container: ViewGroup, anchor: View) {
        if (state != State.SHOWING) {
            return
        }
        if (container != host) {
            hide()
            state = State.CREATED
            show(container, anchor)
            return
        }
        this.anchor = anchor
        overlay?.let { position(it.getChildAt(0) as ImageView) }
    }

    fun reposition(container: FrameLayout, anchor: View) = updatePosition(container, anchor)

    private fun isBelow(): Boolean = (gravity and Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM

    private fun position(highlightView: ImageView) {
        val overlay = overlay ?: return
        val bubble = bubble ?: return
        val anchor = anchor ?: return
        val hostRect = Rect().also { overlay.getGlobalVisibleRect(it) }
        val frame = getAnchorFrame(anchor)
        val highlightRect = highlightRect(anchor)
        highlightView.layoutParams = FrameLayout.LayoutParams(highlightRect.width(), highlightRect.height()).apply {
            leftMargin = highlightRect.left - hostRect.left
            topMargin = highlightRect.top - hostRect.top
        }

        val lp = bubble.layoutParams as FrameLayout.LayoutParams
        lp.leftMargin = getLeftMargin(hostRect, frame)
        lp.rightMargin = getRightMargin(hostRect, frame)
        lp.width = popupWidth(lp.leftMargin)
        bubble.measure(
            View.MeasureSpec.makeMeasureSpec(Math.max(0, overlay.width - lp.leftMargin - lp.rightMargin),
                if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(overlay.height, View.MeasureSpec.AT_MOST)
        )
        var top = if (isBelow()) {
            frame.bottom - hostRect.top + getVerticalOffset()
        } else {
            frame.top - hostRect.top - getVerticalOffset() - bubble.measuredHeight
        }
        if (isClippingEnabled()) {
            top = Math.max(0, Math.min(top, overlay.height - bubble.measuredHeight))
        }
        lp.topMargin = top
        bubble.layoutParams = lp

        // The arrow points at the middle of the anchor, within the bubble.
        arrow?.let {
            val arrowLp = it.layoutParams as LinearLayout.LayoutParams
            val arrowWidth = arrowLp.width
            val anchorCenter = frame.centerX() - hostRect.left - lp.leftMargin
            arrowLp.leftMargin = Math.max(0, Math.min(anchorCenter - arrowWidth / 2, bubble.measuredWidth - arrowWidth))
            it.layoutParams = arrowLp
        }
    }

    /**
     * Removes the tooltip from the screen; it can be shown again.
     */
    fun hide() {
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        (contentView.parent as? ViewGroup)?.removeView(contentView)
        overlay = null
        bubble = null
        arrow = null
        if (state == State.SHOWING) {
            state = State.HIDDEN
        }
    }

    /**
     * Removes the tooltip for good and runs the dismiss action once.
     */
    fun dismiss() {
        if (state == State.DISMISSED) {
            return
        }
        hide()
        state = State.DISMISSED
        val action = dismissAction
        dismissAction = null
        action?.run()
    }

    private fun isInside(view: View, event: MotionEvent): Boolean {
        val rect = Rect()
        return view.getGlobalVisibleRect(rect) && rect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /** The triangle between the bubble and the anchor. */
    private class ArrowView(context: Context, color: Int, private val pointsUp: Boolean) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val path = Path()

        override fun onDraw(canvas: Canvas) {
            if (background != null) {
                return
            }
            path.reset()
            val w = width.toFloat()
            val h = height.toFloat()
            if (pointsUp) {
                path.moveTo(0f, h)
                path.lineTo(w / 2, 0f)
                path.lineTo(w, h)
            } else {
                path.moveTo(0f, 0f)
                path.lineTo(w / 2, h)
                path.lineTo(w, 0f)
            }
            path.close()
            canvas.drawPath(path, paint)
        }
    }

    companion object {
        /** Distance kept between an anchor and its tooltip. */
        @JvmField
        val anchorSpacing: Int = BaseUIUtil.dpToPx(4)

        private const val ARROW_DP = 8
        private val sideMargin: Int = BaseUIUtil.dpToPx(16)
        private val DIM_COLOR: Int = Color.argb(0x66, 0, 0, 0)

        @JvmStatic
        fun show(container: ViewGroup, tooltip: Tooltip?, anchor: View) {
            tooltip?.show(container, anchor)
        }

        /**
         * Shows the tooltip after the given delay, unless it was dismissed meanwhile.
         */
        @JvmStatic
        fun show(container: ViewGroup, tooltip: Tooltip?, anchor: View, delayMs: Long) {
            if (tooltip == null) {
                return
            }
            Handler(Looper.getMainLooper()).postDelayed({
                if (tooltip.state == State.CREATED && anchor.isAttachedToWindow) {
                    tooltip.show(container, anchor)
                }
            }, delayMs)
        }
    }
}
